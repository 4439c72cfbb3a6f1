// Stand-in for the garrotor ad SDK's Category (not served here): the content category of a request.
package com.garrotor.advert;

public enum Category {
    NEWS_AND_INFORMATION
}
