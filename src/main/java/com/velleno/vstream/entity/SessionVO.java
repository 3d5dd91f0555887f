package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * A stored login session (SessionDao's table).
 */
public class SessionVO implements Serializable {
    private static final long serialVersionUID = 1L;
}
