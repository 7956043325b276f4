/*
 * Groups objects by walking parent links in an identity map. An object never united is its own
 * root, and `root` rewrites every link on the path it walked to point straight at the root.
 */
package org.zalmeren.wwpg.extension;

import java.util.IdentityHashMap;

/** Union-find over object identities; a group joined with the earth reference keeps it as root. */
final class ReferenceGroups {
    private final IdentityHashMap<Object, Object> parents = new IdentityHashMap<>();

    Object root(Object reference) {
        Object result = reference;
        while (parents.containsKey(result)) {
            result = parents.get(result);
        }
        Object current = reference;
        while (parents.containsKey(current)) {
            Object next = parents.get(current);
            parents.put(current, result);
            current = next;
        }
        return result;
    }

    void unite(Object first, Object second, Object earth) {
        Object root1 = root(first);
        Object root2 = root(second);
        if (root1 == root2) {
            return;
        }
        // Earth stays the root whichever side holds it: earth as `root2` takes `root1`, and earth
        // as `root1` receives `root2`.
        if (root2 == earth) {
            parents.put(root1, root2);
        } else {
            parents.put(root2, root1);
        }
    }
}
