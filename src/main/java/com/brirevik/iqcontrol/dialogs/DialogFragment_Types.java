/*
 * Integer codes that select a dialog's variant and are passed back to listeners, so the host can
 * tell which dialog answered.
 */
package com.brirevik.iqcontrol.dialogs;

/**
 * Values must stay distinct compile-time constants because both dialogs use them as switch case
 * labels; 1 to 4 select DialogFragment_EditText variants and 5 to 8 select DialogFragment_TextView
 * variants.
 */
public class DialogFragment_Types
{
    // Global for all Dialog Fragments

        public static final int   C_Type_None                      = 0            ;

    // EditText Types

        public static final int   C_Type_EditText_CommandText      = 1            ;
        public static final int   C_Type_EditText_TelephoneNumber  = 2            ;
        public static final int   C_Type_EditText_SaveToFile       = 3            ;
        public static final int   C_Type_EditText_Pin              = 4            ;

    // TextView Types

        public static final int   C_Type_TextView_AskDisconnect    = 5            ;
        public static final int   C_Type_TextView_AskCancelDownload= 6            ;
        public static final int   C_Type_TextView_AskCancelUpload  = 7            ;
        public static final int   C_Type_TextView_InfoDisconnected = 8            ;
}
