package org.zalmeren.wwpg.api;

/** Status of a measurement request. */
public enum MeasurementStatus {
    /**
     * Only VALID carries numeric readings; the other statuses say why none exist.
     */
    VALID,
    NOT_READY,
    ISOLATED,
    SOLVE_FAILED
}
