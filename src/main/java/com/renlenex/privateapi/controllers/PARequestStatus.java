/*
 * Integer codes for a request's lifecycle, with -1 meaning not started or reset.
 */
package com.renlenex.privateapi.controllers;

public interface PARequestStatus {
    int STATUS_PROGRESS  = 0;
    int STATUS_FAILED    = 1;
    int STATUS_COMPLETED = 2;
    int STATUS_INVALID   = -1;
}
