/*
 * Lists the two location provider kinds as plain constants: GPS and NETWORK.
 */
package com.garvevo.mobilesdk.publisher.location;

public enum LocationProviderType
{
    GPS,
    NETWORK
}
