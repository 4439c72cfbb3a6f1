package com.elnotec.sdk;

/**
 * Listens to the beacon scanner set through ELNOTECEngine.setIBeaconScanListener.
 */
public interface IBeaconScanListener {
}
