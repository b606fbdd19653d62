package com.brisalio.pointme.model.action;

/**
 * Base type for the Launch*Action classes; it carries no data of its own.
 */
public class Action {

    // NOTE: This class is meant to be subclassed; this is a shell.

    public Action() { }

}
