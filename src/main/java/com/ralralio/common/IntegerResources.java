/*
 * Holds the integer identifier for the list colour scheme value.
 */
package com.ralralio.common;

public final class IntegerResources
{
    public static final int list_color_scheme;

    static
    {
        list_color_scheme = 2131492864;
    }
}
