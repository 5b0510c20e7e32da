/*
 * A ListPreference that persists an int instead of a string. Picking an ordinary entry stores that
 * entry's number, while picking the entry whose value equals magic opens an EditText dialog for
 * any signed integer. m_value is the string the list shows as selected, and number_value is the
 * persisted int; setValue(int) selects the matching entry, or the magic entry when no entry holds
 * that number. Dismissing the edit dialog reopens the list with from_me set, so
 * initial_number_value keeps the number seen when the user first opened it.
 */
package de.lanleza.hybridlauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import de.lanleza.hybridlauncher_lite.R;

public class ListEditSignedIntegerPreference extends ListPreference
{
   /**
    * Numeric keyboard that also accepts a leading minus sign.
    */
   static final int EDITTEXT_INPUT_FLAGS =
      EditorInfo.TYPE_CLASS_NUMBER /*Integer*/ | InputType.TYPE_NUMBER_FLAG_SIGNED;
   Context context;
   int initial_number_value = 0;
   int number_value = 0; //-- Value converted as int
   String m_value; //-- Real ListPreference Value
   /**
    * Entry value that opens the edit dialog; SetMagic replaces it, and null keeps this default.
    */
   String magic = "[dialog]";
   /**
    * Index of the chosen entry in the entry values, -1 when none matches.
    */
   int selected = -1;
   public ListEditSignedIntegerPreference (Context c) { super(c); Init(c); }
   public ListEditSignedIntegerPreference (Context c, AttributeSet attrs) { super(c, attrs); Init(c); }
   public ListEditSignedIntegerPreference (Context c, String m) { super(c); SetMagic(m); Init(c); }
   void Init(Context c)
   {
      context = c;
   }
   void SetMagic(String m)
   {
      if (m != null)
      {
         magic = m;
      }
   }

   @Override
   public void showDialog(Bundle bundle) { showDialog(bundle,false); }
   /**
    * from_me is true only for reopens made from inside this class, so they don't overwrite the
    * snapshot used by the Cancel button.
    */
   public void showDialog(Bundle bundle, boolean from_me)
   {
      if (!from_me)
      {
         // getPersistedInt falls back to the current number_value when nothing has been stored
         // yet.
         initial_number_value = getPersistedInt(number_value);
      }
      super.showDialog(bundle);
   }

   @Override
   protected void onDialogClosed(boolean positiveResult)
   {
      String value;
      CharSequence[] entry_values = getEntryValues();
      // Commits only on a positive close with a chosen entry; the magic entry is skipped because
      // the edit dialog stores that value, and callChangeListener can veto the change.
      if(positiveResult && selected>=0 && entry_values != null)
      {
         value = entry_values[selected].toString();
         if( !magic.equals(value) )
         {
            if (callChangeListener(value))
            {
               setValue(value);
            }
         }
      }
   }

   /**
    * Returns -1 when m_value is not among the entry values, e.g. before any value has been set.
    */
   private int getValueIndex() { return findIndexOfValue(m_value); }

   @Override
   protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
   {
      selected = getValueIndex();
      //= We will display another Dialog if the user selected the magic-choice.
      builder.setSingleChoiceItems(getEntries(), getValueIndex(), new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            selected = which;
            if( magic.equals(getEntryValues()[selected]) )
            {
               //= user selected the magic-value and wants to edit it.
               ShowEditDialog(dialog);
               dialog.dismiss();
            }
            else
            {
               // Marks the click as positive, so closing the dialog delivers positiveResult true
               // to onDialogClosed, which then stores the tapped entry.
               ListEditSignedIntegerPreference.this.onClick(dialog,DialogInterface.BUTTON_POSITIVE);
               dialog.dismiss();
            }
         }
      });
      builder.setNegativeButton(getNegativeButtonText(), new DialogInterface.OnClickListener()
      { @Override public void onClick(DialogInterface dialog, int w) { setValue(initial_number_value); } });
      builder.setPositiveButton(getPositiveButtonText(), null);
   }

   void ShowEditDialog(DialogInterface dialog)
   {
      AlertDialog.Builder ad = new AlertDialog.Builder(context);
      ad.setTitle(getTitle());
      final EditText edittext = new EditText(context);
      edittext.setInputType(EDITTEXT_INPUT_FLAGS);
      // The edit field starts from the current number.
      edittext.setText(Integer.toString(number_value));
      ad.setNegativeButton(R.string.dialog_cancel, null); //-- simply close
      ad.setPositiveButton(R.string.dialog_save, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int w)
         {
            String value = edittext.getText().toString();
            if (callChangeListener(value))
            {
               // Goes through setValue(int), which selects a matching list entry if one holds the
               // typed number, otherwise the magic entry.
               setValue(Utilities.GetInt(value, number_value));
            }
         }
      });
      ad.setView(edittext);

      Dialog dlg = ad.create();
      // Fires after Save or Cancel alike and reopens the list as an internal reopen.
      dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
      { @Override public void onDismiss(DialogInterface d) { showDialog(null,true); } });
      dlg.show();
   }

   @Override
   public String getValue() { return m_value; }

   @Override
   public void setValue(String value) { setValue(value,false); }
   //= also redisplays dialog if reshow is true
   public void setValue(String value, boolean reshow)
   {
      number_value = Utilities.GetInt(value,number_value);
      persistInt(number_value);
      m_value = value;
      selected = getValueIndex();
      if (reshow)
      {
         showDialog(null,true);
      }
   }
   public void setValue(int value) { setValue(value,false); }
   public void setValue(int value, boolean reshow)
   {
      Integer int_val;
      // Entries whose text cannot be parsed (a NumberFormatException from GetInt) are skipped; for
      // example, with entries {"0","5","[dialog]"} and value 7 nothing matches, so m_value becomes
      // the magic entry.
      CharSequence[] entries = getEntryValues();
      boolean exists = false;
      //= Find out if value exists in the entries of the ListPreference Dialog
      for(CharSequence s : entries)
      {
         int_val = null;
         try { int_val = Utilities.GetInt(s.toString()); } catch (NumberFormatException e) {}
         if( int_val != null && int_val.equals(value) ) { exists = true; }
      }
      setValue(exists?(Integer.toString(value)):(magic), reshow);
      // Set again after the string path, because for the magic entry the number could not be taken
      // from the entry text.
      number_value = value;
      persistInt(number_value);
   }

   @Override
   protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
   {
      // Restoring uses the persisted int through the int path; otherwise the default value is cast
      // to String, so it must be declared as a string.
      if(restoreValue)
      {
         //-- !!! Use persisted on-disk Integer value !!!
         setValue(getPersistedInt(number_value));
      }
      else
      {
         //-- !!! Load default value !!!
         setValue( (String)(defaultValue) );
      }
   }
}
