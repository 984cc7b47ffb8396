package com.cysatro.rmc.actions;

/**
 * Base of the client's typed commands.
 */
public abstract class AbstractClientAction implements Action {
}
