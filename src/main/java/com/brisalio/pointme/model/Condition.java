package com.brisalio.pointme.model;

/**
 * Placeholder type that the wayfinding JSON reader registers a deserializer for; it carries no
 * data.
 */
public class Condition {

    public Condition() { }

}
