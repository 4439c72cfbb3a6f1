// Stand-in for the Webtrends SDK's IllegalWebtrendsParameterValueException (not served here).
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {
    public IllegalWebtrendsParameterValueException(String message) {
        super(message);
    }
}
