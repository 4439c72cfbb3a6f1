// Stand-in for the ELNOTEC beacon SDK's ELNOTECEngineNotRunningException (not served here).
package com.elnotec.system.exceptions;

public class ELNOTECEngineNotRunningException extends Exception {}
