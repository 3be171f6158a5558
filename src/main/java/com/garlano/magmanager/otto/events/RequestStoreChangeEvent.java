/*
 * Carries no data; receivers act on the event type alone.
 */
package com.garlano.magmanager.otto.events;

public class RequestStoreChangeEvent {
}
