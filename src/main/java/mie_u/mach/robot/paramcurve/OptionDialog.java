/*
 * Builds an AlertDialog whose rows come from a flat key/value list that bundle() packs.
 * setContents adds one row per value: a check row for Boolean, a numeric field for Integer, Float
 * or Double, and a text field for String. A check row is a CheckBox when setLeftCheckBox(true) was
 * called first, otherwise a CheckedTextView. The positive and negative buttons call makeResults,
 * which reads the rows back into a new Bundle keyed by each row's label and passes it to the
 * caller's OnClickListener. setLeftCheckBox has to be called before setContents, because both the
 * row choice and makeResults read isLeft.
 */
package mie_u.mach.robot.paramcurve;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Overriding Of the AlertDialog.
 * setContents(Bundle bundle, String key) sets component..<br>
 * Class OptionDialog extends AlertDialog.Builder.<br>
 * Object of class OptionDialog builds one dialog.<br>
 * Only controls button on bottom<br>
 * @see AlertDialog.Builder
 * */
public class OptionDialog extends AlertDialog.Builder{
	/**
	 * Receives the values the user left in the rows, keyed by row label.
	 */
	public interface OnClickListener{
		 abstract void onClick(Bundle bundle);//定義したインターフェース。リスナーで行う処理をinterface化。
	}
	private Context m_context;
	private OnClickListener m_positiveListener = null;
	private OnClickListener m_negativeListener = null;
	private ArrayList<EditBox> m_editBoxList = new ArrayList<EditBox>();
	private ArrayList<CheckedTextView> m_checkedTextList = new ArrayList<CheckedTextView>();
	private ArrayList<CheckBox> m_checkBoxList = new ArrayList<CheckBox>();
	private boolean isLeft = false;
	OptionDialog(Context context){
		super(context);
		m_context = context;
	}
/**
 * bundle(String key, Object... args)<br>
 * Static method. Which has no limit to say count.
 * @param args<br>
 * &emsp;  put by (String key, Object parm).<br>
 * @return Bundle<br>* 
 */
@NonNull public static Bundle bundle(String key, @NonNull Object... args){
	// Arguments must come as key/value pairs, e.g. ("Speed", 3, "Loop", true); an odd count cannot
	// be paired.
	if(args.length % 2 != 0){
		throw new IllegalArgumentException("number of args is not the even");
	}
	Bundle bundle = new Bundle();
	ArrayList<Object> objList = new ArrayList<Object>();
	for(int i=0, size=args.length; i<size; i+=2){
		if(!(args[i] instanceof String))
			throw new IllegalArgumentException("key parm is not a String");
		else{
			String argkey = (String)args[i];
			Object value = args[i+1];
			objList.add(argkey);
			objList.add(value);
		}
	}
	// The whole list goes in as one Serializable ArrayList under key; setContents must be given
	// the same key to find it.
	bundle.putSerializable(key, objList);
	return bundle;
}
	
/**
 * Set contents of dialog.<br>
 * @param bundle: instance which has contents.
 * &emsp;put by (String key, Object parm).<br>
 * &emsp;parm must be at list (boolean, int, float, double, String).
 * @param key: key name of bundle's data.
 * @return Object of own.<br>
 * */
	public OptionDialog setContents (Bundle bundle, String key) {
		LayoutInflater inflater = LayoutInflater.from(m_context);
		View dialogView = inflater.inflate(R.layout.dialog_layout, null);
		LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.dialogLayout);//レイアウトを設定するためにレイアウトオブジェクトを取得
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		m_editBoxList.clear();
		m_checkedTextList.clear();
		m_checkBoxList.clear();
		// Reads the list two items at a time as label then value, relying on the layout that
		// bundle() produces.
		ArrayList<Object> objList = (ArrayList<Object>) bundle.getSerializable(key);
		for(Iterator<Object> iterObject = objList.iterator(); iterObject.hasNext();){
			String argkey = (String) iterObject.next();
			Object value = iterObject.next();
			if (value instanceof Boolean) {
				if (isLeft) {
					LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.check_box, null);
					CheckBox checkBox = (CheckBox)childLayout.findViewById(R.id.check_box);
					checkBox.setText(argkey);
					checkBox.setChecked((boolean) value);
					layout.addView(childLayout);
					m_checkBoxList.add(checkBox);
				} else {
					LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.checked_text, null);
					CheckedTextView checkedText = (CheckedTextView)childLayout.findViewById(R.id.checked_text);
					checkedText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((CheckedTextView)v).toggle();
						}
					});
					checkedText.setText(argkey);
					checkedText.setChecked((boolean) value);
					layout.addView(childLayout);
					m_checkedTextList.add(checkedText);
				}
			} else if (value instanceof Integer || value instanceof Float || value instanceof Double) {
				LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.edit_box, null);
				EditBox editBox = new EditBox();
				editBox.titleView = (TextView) childLayout.findViewById(R.id.title);
				editBox.titleView.setText(argkey);
				editBox.editText = (EditText) childLayout.findViewById(R.id.edit);
				editBox.isInteger = value instanceof Integer;
				// Clears the decimal flag from the field's layout input type so integer rows
				// accept no fraction.
				if (editBox.isInteger) editBox.editText.setInputType(editBox.editText.getInputType() & ~InputType.TYPE_NUMBER_FLAG_DECIMAL);
				editBox.editText.setText(String.valueOf(value));
				layout.addView(childLayout);
				m_editBoxList.add(editBox);
			} else if (value instanceof String) {
				LinearLayout childLayout = (LinearLayout)inflater.inflate(R.layout.edit_box, null);
				EditBox editBox = new EditBox();
				editBox.titleView = (TextView) childLayout.findViewById(R.id.title);
				editBox.titleView.setText(argkey);
				editBox.isString = true;
				editBox.editText = (EditText) childLayout.findViewById(R.id.edit);
				editBox.editText.setInputType(InputType.TYPE_CLASS_TEXT);
				editBox.editText.setText((String) value);
				layout.addView(childLayout);
				m_editBoxList.add(editBox);
			} else {
				// Values of any other type get no row and so are absent from the result Bundle.
				continue;
			}
		}
		objList.clear();
		setView(dialogView);
		return this;
	}
	
	/**
	 * Ties a row's label to its field; isInteger and isString decide whether makeResults stores an
	 * int, a float or a String.
	 */
	private class EditBox{
		public TextView titleView;
		public EditText editText;
		public boolean isInteger;
		public boolean isString;
	}
	
	
	@Override
	public OptionDialog setTitle(CharSequence title) {
		super.setTitle(title);
		return this;
	}
	@Override
	public OptionDialog setTitle(int titleId){
		super.setTitle(titleId);
		return this;
	}
	public OptionDialog setPositiveButton(int textId, OnClickListener listener){
		m_positiveListener = listener;
		// Wraps the caller's listener so it receives the collected Bundle instead of the raw
		// DialogInterface arguments.
		super.setPositiveButton(textId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_positiveListener.onClick(makeResults());// ダイアログのボタンが押された時の動作。
			}
		});
		return this;
	}
	
	public OptionDialog setNegativeButton(int textId, OnClickListener listener){
		m_negativeListener = listener;
		super.setNegativeButton(textId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_negativeListener.onClick(makeResults());// ダイアログのボタンが押された時の動作。
			}
		});
		return this;
	}
	/**
	 * Keys are the visible label texts, so two rows with the same label leave only the later value
	 * in the Bundle. Only one kind of check list is read, chosen by isLeft.
	 */
	private Bundle makeResults() {
		Bundle bundle = new Bundle();
		if (isLeft) {
			for (Iterator<CheckBox> iterCheck = m_checkBoxList.iterator(); iterCheck.hasNext();) {
				CheckBox checkBox = iterCheck.next();
				bundle.putBoolean(checkBox.getText().toString(), checkBox.isChecked());
			}
		} else {
			for (Iterator<CheckedTextView> iterCheck = m_checkedTextList.iterator(); iterCheck.hasNext();) {
				CheckedTextView checkedText = iterCheck.next();
				bundle.putBoolean(checkedText.getText().toString(), checkedText.isChecked());
			}
		}
		for (Iterator<EditBox> iterEdit = m_editBoxList.iterator(); iterEdit.hasNext();) {
			EditBox editBox = iterEdit.next();
			if (editBox.isString) {
				bundle.putString(editBox.titleView.getText().toString(), editBox.editText.getText().toString());
				continue;
			}
			// Numbers are parsed as double for both kinds, so every int keeps its value; integer
			// rows are truncated by the cast. A row that holds no number ("", "-", ".") is left
			// out, and the caller's getter gives 0 for it.
			double value;
			try {
				value = Double.valueOf(editBox.editText.getText().toString());
			} catch (NumberFormatException e) {
				continue;
			}
			if (editBox.isInteger) {
				bundle.putInt(editBox.titleView.getText().toString(), (int) value);
			} else {
				bundle.putFloat(editBox.titleView.getText().toString(), (float) value);
			}
		}
		// Empties the row lists after reading them, so a second makeResults call without a new
		// setContents yields an empty Bundle.
		m_editBoxList.clear();
		m_checkedTextList.clear();
		m_checkBoxList.clear();
		return bundle;
	}
	/**
	 * Must be called before setContents; changing it afterwards makes makeResults read the check
	 * list that was not filled.
	 */
	public OptionDialog setLeftCheckBox(boolean isLeft) {
		this.isLeft = isLeft;
		return this;
	}
}
