/*
 * Shows a titled yes/no or OK-only message dialog chosen by an integer type and reports which
 * button was pressed back to the hosting activity. The caller sets m_Type before the dialog is
 * built. onAttach binds the activity as listener, onCreateDialog uses one switch to pick the title
 * and a second to pick the buttons, and each button handler passes the type back. The type is
 * carried through activity re-creation by onSaveInstanceState.
 */
package com.brirevik.iqcontrol.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.brirevik.iqcontrol.R;

import static com.brirevik.iqcontrol.dialogs.DialogFragment_Types.*;

public class DialogFragment_TextView extends DialogFragment
{

    /**
     * Callback the host activity implements; its onDialogNegativeClick has the same signature as
     * the one in DialogFragment_EditTextListener, so an activity implementing both handles cancels
     * from both dialogs in one method and tells them apart by type.
     */
    public interface DialogFragment_TextViewListener
    {
        void onDialogPositiveClick(int Type);
        void onDialogNegativeClick(int Type);
    }

    private DialogFragment_TextViewListener m_DialogFragment_TextViewListener;
    /**
     * Taken from the TextView values in DialogFragment_Types; read each time onCreateDialog runs.
     */
    public  int                             m_Type;

    public DialogFragment_TextView()
    {
        super();
        m_Type = C_Type_None;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The host activity must implement DialogFragment_TextViewListener or this cast throws
        // ClassCastException.
        m_DialogFragment_TextViewListener = (DialogFragment_TextViewListener) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreateDialog reads back.
        outState.putInt("m_Type", m_Type);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int                 Title   = 0;

        // A dialog rebuilt after its activity was re-created gets its type back.
        if (savedInstanceState != null)
            m_Type = savedInstanceState.getInt("m_Type");

        // Any value outside the four TextView types, including C_Type_None, falls to the not-set
        // title.
        switch (m_Type)
        {
            case C_Type_TextView_AskDisconnect       : Title = R.string.DialogFragment_TextView_Title_AskDisconnect      ; break;
            case C_Type_TextView_AskCancelDownload   : Title = R.string.DialogFragment_TextView_Title_AskCancelDownload  ; break;
            case C_Type_TextView_AskCancelUpload     : Title = R.string.DialogFragment_TextView_Title_AskCancelUpload    ; break;
            case C_Type_TextView_InfoDisconnected    : Title = R.string.DialogFragment_TextView_Title_InfoDisconnected   ; break;
            default                                  : Title = R.string.DialogFragment_Title_NotSet                      ; break;
            
        }

        builder.setTitle(Title);

        // The three question types share Yes/No buttons that report positive or negative; the
        // disconnected notice gets only OK, so it never triggers onDialogNegativeClick; any other
        // type gets no buttons at all.
        switch (m_Type)
        {
            case C_Type_TextView_AskDisconnect       : 
            case C_Type_TextView_AskCancelDownload   : 
            case C_Type_TextView_AskCancelUpload     : builder.setPositiveButton(R.string.DialogFragment_Button_Yes, new DialogInterface.OnClickListener()
                                                                                                                     {
                                                                                     public void onClick(DialogInterface dialog, int id)
                                                                                     {
                                                                                         m_DialogFragment_TextViewListener.onDialogPositiveClick(m_Type);
                                                                                     }
                                                                                 })
                                                        .setNegativeButton(R.string.DialogFragment_Button_No, new DialogInterface.OnClickListener()
                                                                                                              {
                                                                                                                  public void onClick(DialogInterface dialog, int id)
                                                                                                                  {
                                                                                                                      m_DialogFragment_TextViewListener.onDialogNegativeClick(m_Type);
                                                                                                                  }
                                                                                                              }); break;

            case C_Type_TextView_InfoDisconnected    : builder.setPositiveButton(R.string.DialogFragment_Button_Ok, new DialogInterface.OnClickListener()
                                                                                                                   {
                                                                                       public void onClick(DialogInterface dialog, int id)
                                                                                       {
                                                                                           m_DialogFragment_TextViewListener.onDialogPositiveClick(m_Type);
                                                                                       }
                                                                                   }); break;
        }

        return(builder.create());
    }

}
