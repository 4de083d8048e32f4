package com.nortatec.android.mobileidvmw;

/**
 * Global constants for application.
 */

public interface Constants
{
    String LOG  = "dwp.mobileidvmw";
    String SPLITTER = "!~!";
}
