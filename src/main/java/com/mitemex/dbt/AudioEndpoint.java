/*
 * Declares an endpoint class that adds nothing of its own to BaseEndpoint.
 */
package com.mitemex.dbt;

class AudioEndpoint extends BaseEndpoint {
}
