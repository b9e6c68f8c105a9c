/*
 * Shows a modal text-entry dialog and hands the trimmed text back to the hosting activity; an
 * integer type picks its title, hint, button label and input rules. The caller fills the public
 * fields m_Type, m_DefaultText and m_Hint before the dialog is built. onAttach binds the activity
 * as listener, onCreateDialog reads the fields to assemble an AlertDialog, and the button handlers
 * report the result together with the same type, so one activity can tell several uses apart. Type
 * and hint are carried through re-creation by onSaveInstanceState.
 */
package com.brirevik.iqcontrol.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.brirevik.iqcontrol.R;

import static com.brirevik.iqcontrol.dialogs.DialogFragment_Types.*;

public class DialogFragment_EditText extends DialogFragment
{

    /**
     * Callback the host activity implements; both methods receive the dialog's type, and only the
     * positive one gets the entered text.
     */
    public interface DialogFragment_EditTextListener
    {
        void onDialogPositiveClick(int Type, String Text);
        void onDialogNegativeClick(int Type);
    }

    /**
     * Host activity cast to the listener in onAttach; both button handlers call through it.
     */
    private DialogFragment_EditTextListener    m_DialogFragment_EditTextListener;
    /**
     * Inflated content view, kept so the positive button handler can find the text field at the
     * moment it is clicked.
     */
    private View                               m_DialogFragmentView;
    public int                                 m_Type;
    public String                              m_DefaultText;
    /**
     * String resource id for the hint; -1, or any value of 0 or below, means the hint chosen by
     * type in onCreateDialog is used.
     */
    public int                                 m_Hint;

    /**
     * Defaults give no type, an empty preset text and no caller hint, which onCreateDialog turns
     * into the not-set title with the generic hint.
     */
    public DialogFragment_EditText()
    {
        super();
        m_Type        = C_Type_None;
        m_DefaultText = "";
        m_Hint        = -1;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The host activity must implement DialogFragment_EditTextListener; otherwise this cast
        // throws ClassCastException when the fragment attaches.
        m_DialogFragment_EditTextListener = (DialogFragment_EditTextListener) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only type and hint are written, under the keys onCreateDialog reads back.
        outState.putInt("m_Type", m_Type);
        outState.putInt("m_Hint", m_Hint);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int                 Title   = 0;
        // Per-type defaults: the generic text hint and the Set button stay unless the switch below
        // overrides them.
        int                 Hint    = R.string.DialogFragment_EditText_Hint_Text;
        int                 Button  = R.string.DialogFragment_Button_Set;

        // A dialog rebuilt after its activity was re-created gets its type and hint back; the
        // field keeps its typed text through the dialog's own saved state.
        if (savedInstanceState != null)
        {
            m_Type = savedInstanceState.getInt("m_Type");
            m_Hint = savedInstanceState.getInt("m_Hint");
        }

        // For example C_Type_EditText_SaveToFile gives the save-to-file title, the file name hint
        // and a Save button, while command text keeps the generic hint and Set.
        switch (m_Type)
        {
            case C_Type_EditText_CommandText     : Title  = R.string.DialogFragment_EditText_Title_CommandText     ; 
                                                                                                                    break;
            case C_Type_EditText_TelephoneNumber : Title  = R.string.DialogFragment_EditText_Title_TelephoneNumber ;
                                                   Hint   = R.string.DialogFragment_EditText_Hint_TelephoneNumber;
                                                                                                                    break;
            case C_Type_EditText_SaveToFile      : Title  = R.string.DialogFragment_EditText_Title_SaveToFile      ;
                                                   Hint   = R.string.DialogFragment_EditText_Hint_FileName        ;
                                                   Button = R.string.DialogFragment_Button_Save                   ;
                                                                                                                    break;
            case C_Type_EditText_Pin             : Title  = R.string.DialogFragment_EditText_Title_DevicePin       ;
                                                   Hint   = R.string.DialogFragment_EditText_Hint_PinNumber       ;
                                                   Button = R.string.DialogFragment_Button_Ok                     ;
                                                                                                                    break;
            default                              : Title  = R.string.DialogFragment_Title_NotSet                   ;
        }

        m_DialogFragmentView = getActivity().getLayoutInflater().inflate(R.layout.layout_dialogfragment_edittext, null);

        builder.setView(m_DialogFragmentView)
               .setTitle(Title)
               .setPositiveButton(Button, new DialogInterface.OnClickListener()
                                          {
                                              public void onClick(DialogInterface dialog, int id)
                                              {
                                                  Log.i("DialogFragment_EditText", "PositiveButton.onClick()");

                                                  EditText edt = m_DialogFragmentView.findViewById(R.id.DialogFragment_EditText_Text);

                                                  // Leading and trailing whitespace is stripped before
                                                  // the text is passed on, so a field holding only
                                                  // spaces arrives as an empty string.
                                                  m_DialogFragment_EditTextListener.onDialogPositiveClick(m_Type, edt.getText().toString().trim());
                                              }
                                          })
               .setNegativeButton(R.string.DialogFragment_Button_Cancel, new DialogInterface.OnClickListener()
                                                                         {
                                                                             public void onClick(DialogInterface dialog, int id)
                                                                             {
                                                                                 Log.i("DialogFragment_EditText", "NegativeButton.onClick()");

                                                                                 // Cancel reports only the type; no text is passed.
                                                                                 m_DialogFragment_EditTextListener.onDialogNegativeClick(m_Type);
                                                                             }
                                                                         });

        EditText edt = m_DialogFragmentView.findViewById(R.id.DialogFragment_EditText_Text);

        // A caller hint above zero wins over the type's hint; with m_Hint at -1 and type
        // C_Type_EditText_Pin the field shows the PIN number hint.
        if (m_Hint > 0)
            edt.setHint(m_Hint);
        else
            edt.setHint(Hint);

        // Preset text is applied only when non-empty, so otherwise the field starts blank.
        if (!m_DefaultText.equals(""))
        {
            edt.setText(m_DefaultText);
        }

        if (m_Type == C_Type_EditText_TelephoneNumber)
        {
            edt.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (m_Type == C_Type_EditText_Pin)
        {
            // Caps the PIN at four characters and replaces any filters set by the layout; the
            // number input type then brings up a numeric keyboard.
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            edt.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        return(builder.create());
    }

}
