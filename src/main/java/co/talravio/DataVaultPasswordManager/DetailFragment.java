/*
 * Shows and edits one vault item: its caption, category and type, icon, up to ten label/value rows
 * with per-row masking, and a memo. setCurrentItem copies an item into the fragment's label and
 * value arrays and rebuilds the row table. Tapping a field either opens a QuickAction popup, whose
 * shared actions read _id to learn which field they act on, or launches an editor activity with a
 * request code. The host activity must pass those results to onResult, which updates state and
 * calls saveItem; saveItem writes through DataController, notifies the listener and may start a
 * backup thread. onCreateView must run before setCurrentItem, because it creates the arrays and
 * finds the views.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class DetailFragment extends Fragment {

    /**
     * Extra keys that onResult reads from the data Intent returned by the editor activities.
     */
    public static final String LABEL = "LabelResult";
    public static final String VALUE = "ValueResult";
    public static final String MASK = "MaskResult";
    public static final String CATEGORY = "Category";
    public static final String TYPE = "Type";
    public static final String TEMPLATE = "Template";

    /**
     * Set in onAttach from the host activity, which must implement the interface; saveItem and
     * delete use it to report changes.
     */
    public onFragmentEventListener fragmentEventListener;

    private TableLayout _table;
    private Item _item;
    private ID _itemID;               // if null, this is a new item
    private ID _originalTypeID;       // used to determine if this was a move
    private TextView _itemNameField;
    private TextView _typeField;
    private TextView _categoryField;
    private TextView _memoField;

    /**
     * Views for each row, indexed by row number; an entry stays null until addRow builds that row,
     * and onResult and isAllValuesFilled test for that null.
     */
    private TextView[] _labelArray = new TextView[10];
    private TextView[] _valueArray = new TextView[10];

    /**
     * Allocated in onCreateView and filled by setCurrentItem, so setCurrentItem must not run
     * before the view exists; entries are empty strings rather than null after loading.
     */
    private String[] _labels;
    private String[] _values;
    private int _iconID;
    private int _mask;                // 1 bit for each field  b0: field0, b1: field1, and so on
    private Category _category;
    private Category _type;
    private ImageView _iconField;

    private TextView _modifiedTimeField;
    private long _createdTime;              // used to preserve when the item was created

    private QuickAction _quickAction;
    /**
     * Besides row indexes 0 to 9, 1000 marks the item name, 1001 the type, 1002 the category and
     * 1003 the memo; these codes are separate from the startActivityForResult request codes.
     */
    private int _id;                                    // index of the item under active edit

    /**
     * Tracks whether the current masked row shows its real value; the unmask action recomputes it
     * from the row's displayed text each time.
     */
    private boolean isUnMaskedByUser;

    /**
     * One instance of each action is reused by every popup; each listener reads _id when tapped,
     * so the popup that set _id last decides which field the action uses.
     */
    private ActionItem editAction = new ActionItem();
    private ActionItem copyAction = new ActionItem();
    private ActionItem copyWSAction = new ActionItem();
    private ActionItem unmaskAction = new ActionItem();
    private ActionItem openURLAction = new ActionItem();
    private ActionItem callAction = new ActionItem();
    private ActionItem emailAction = new ActionItem();

    /**
     * Request 1001 returns the new caption under LABEL, and onResult puts it into the name field.
     */
    void editItem() {
        Intent intent = new Intent();
        intent.putExtra("caption", getResources().getString(R.string.item_name_hint));
        intent.putExtra("value", _itemNameField.getText().toString());
        intent.setClass(getActivity(), TextActivity.class);
        getActivity().startActivityForResult(intent, 1001);
    }

    /**
     * Request 1002 opens the category picker; onResult then also resets the type to the first live
     * type of the chosen category.
     */
    void editCategory() {
        Intent intent = new Intent();
        intent.putExtra("mode", "0");
        intent.putExtra("type", "1");
        intent.setClass(getActivity(), ManageActivity.class);
        getActivity().startActivityForResult(intent, 1002);
    }

    /**
     * The current category's id goes as the parent, so the picker offers only that category's
     * types; _category must be set, which setCurrentItem guarantees.
     */
    void editType() {
        Intent intent = new Intent();
        intent.putExtra("mode", "1");
        intent.putExtra("type", "1");
        intent.putExtra("parent", _category.id.toHexString());
        intent.setClass(getActivity(), ManageActivity.class);
        getActivity().startActivityForResult(intent, 1003);
    }

    void editMemo() {
        Intent intent = new Intent();
        intent.putExtra("caption", "");
        intent.putExtra("value", _memoField.getText().toString());
        intent.setClass(getActivity(), MemoActivity.class);
        getActivity().startActivityForResult(intent, 1004);
    }

    /**
     * The icon number is sent as a string; the result under LABEL is parsed back to an int in
     * onResult.
     */
    void editIcon() {
        Intent intent = new Intent();
        intent.putExtra("value", "" + _iconID);
        intent.setClass(getActivity(), IconMatrixActivity.class);
        getActivity().startActivityForResult(intent, 1005);
    }

    /**
     * The request code 1010 + index carries the row number back; for example row 3 returns as
     * 1013, and onResult subtracts 1010 to find the row. The mask flag goes as "yes" or "false",
     * and onResult tests only for "yes".
     */
    void editValue(final String label, final String value, final int index) {
        Intent intent = new Intent();
        intent.putExtra("label", label);
        intent.putExtra("value", value);
        intent.putExtra("mask", isMasked(index) ? "yes" : "false");
        intent.setClass(getActivity(), ValueActivity.class);
        getActivity().startActivityForResult(intent, 1010 + index);
    }

    /**
     * Throws when the item's type id matches no type in the category list, or when that type's
     * parent matches no category. A null item starts a new entry under DataController.UNFILED_TYPE
     * with empty rows and icon 0.
     */
    public void setCurrentItem(Item item) throws Exception {
        _item = item;
        if (item != null) {
            _itemID = item.getID();
            _originalTypeID = item.getTypeUID();
            _mask = item.getMask();
            _createdTime = item._createdTime;
            for (int i = 0; i < 10; i++) {
                // Labels and values are copied into the fragment's own arrays, so edits change the
                // item only through saveItem.
                if (item != null && item.getLabels()[i] != null) {
                    _labels[i] = new String(item.getLabels()[i]);
                } else {
                    _labels[i] = new String("");
                }
                if (item != null && item.getValues()[i] != null) {
                    _values[i] = new String(item.getValues()[i]);
                } else {
                    _values[i] = new String("");
                }
            }
        } else {
            for (int i = 0; i < 10; i++) {
                _labels[i] = new String();
                _values[i] = new String();
            }
        }

        _iconID = item != null ? item.getIconID() : 0;
        _iconField.setImageResource(getResId("icon" + _iconID));

        _itemNameField.setText(item != null ? item.getCaption() : "");

        ArrayList<Category> list = DataController.getInstance().getCategoryList();
        _type = null;
        _category = null;
        if (item != null) {
            for (int i = 0; i < list.size(); i++) {
                Category category = list.get(i);
                // A type is a Category with a non-null parentId; top-level categories have a null
                // parentId, which the second search below depends on.
                if (category.parentId != null && category.id.equals(item.getTypeUID())) {
                    _type = category;
                    break;
                }
            }
        } else {
            _type = DataController.UNFILED_TYPE;
        }
        if (_type == null) {
            throw new Exception(getResources().getString(R.string.parent_type_error));
        }
        for (int i = 0; i < list.size(); i++) {
            Category category = list.get(i);
            if (category.parentId == null && category.id.equals(_type.parentId)) {
                _category = category;
                break;
            }
        }
        if (_category == null) {
            throw new Exception(getResources().getString(R.string.parent_category_error));
        }

        _typeField.setText(_type.name);
        _categoryField.setText(_category.name);

        // Rows are rebuilt from scratch, so old row views are dropped before addRow refills
        // _labelArray and _valueArray.
        _table.removeAllViewsInLayout();

        // Finds the last row with a label or value. For example, if only rows 0 and 2 have text,
        // max is 2: rows 0 to 2 are built, including the empty row 1, and row 3 gets the tap hint.
        // If every row is empty, max ends at -1 and only a hinted row 0 is added. With all ten
        // filled, no hinted row is added.
        int max = 9;
        for (; max >= 0; max--) {
            if (!_labels[max].equals("") || !_values[max].equals(""))
                break;
        }

        for (int i = 0; i <= max; i++) {
            addRow(i, "");
        }
        if (max < 9) {
            addRow(max + 1, getResources().getString(R.string.tap_title));
        }
        _memoField.setText(item != null ? item.getMemo() : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.details, container, false);

        // The retained fragment instance survives configuration changes, so fields such as _item,
        // _mask and the arrays keep their values when the view is rebuilt.
        setRetainInstance(true);

        try {

            editAction.setTitle(getResources().getString(R.string.edit_title));
            editAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_edit));
            editAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    // Dispatches on the field that opened the popup; any other _id is treated as a
                    // row index.
                    if (_id == 1000) {
                        editItem();
                    } else if (_id == 1001) {
                        editType();
                    } else if (_id == 1002) {
                        editCategory();
                    } else if (_id == 1003) {
                        editMemo();
                    } else {
                        if (_id >= 0 && _id <= 10) {
                            editValue(_labels[_id], _values[_id], _id);
                        }
                    }
                }
            });

            copyAction.setTitle(getResources().getString(R.string.copy_title));
            copyAction.setIcon(getResources().getDrawable(R.drawable.ic_action_copy));
            copyAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    // Copies the raw stored value, not the displayed text, so a masked row copies
                    // its real value.
                    ClipboardManager cb = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    if (_id == 1000) {
                        cb.setText(_itemNameField.getText().toString());
                    } else if (_id == 1003) {
                        cb.setText(_memoField.getText().toString());
                    } else {
                        if (_id >= 0 && _id <= 10 && _values[_id] != null)
                            cb.setText(_values[_id]);
                    }
                }
            });

            copyWSAction.setTitle(getResources().getString(R.string.copy_space_title));
            copyWSAction.setIcon(getResources().getDrawable(R.drawable.ic_action_copy));
            copyWSAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    // Copies the value with every space removed; for example "1234 5678" becomes
                    // "12345678".
                    ClipboardManager cb = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    if (_id >= 0 && _id <= 10) {
                        if (_values[_id] != null) {
                            cb.setText(_values[_id].replace(" ", ""));
                        }
                    }
                }
            });


            unmaskAction.setTitle(getResources().getString(R.string.unmask_title));
            unmaskAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_view));
            unmaskAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    if (_id >= 0 && _id <= 10) {
                        if (!isMasked(_id)) return;
                        // The row counts as revealed when its text is anything other than the mask
                        // placeholder; each tap switches between placeholder and real value, and
                        // the popup title is updated for the next time it opens.
                        isUnMaskedByUser = !_valueArray[_id].getText().toString().equals("* * * * * * *");
                        if (isUnMaskedByUser) {
                            isUnMaskedByUser = false;
                            _valueArray[_id].setText("* * * * * * *");
                            unmaskAction.setTitle(getResources().getString(R.string.unmask_title));
                        } else {
                            isUnMaskedByUser = true;
                            _valueArray[_id].setText(_values[_id]);
                            unmaskAction.setTitle(getResources().getString(R.string.mask_title));
                        }
                    }
                }
            });

            openURLAction.setTitle(getResources().getString(R.string.open_browser_title));
            openURLAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_info_details));
            openURLAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    if (_id >= 0 && _id <= 10 || _id == 1003) {
                        String url = _id == 1003 ? _memoField.getText().toString() : _values[_id];
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(launchBrowser);
                    }
                }
            });

            callAction.setTitle(getResources().getString(R.string.call_title));
            callAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_call));
            callAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    if (_id >= 0 && _id <= 10 || _id == 1003) {
                        String num = _id == 1003 ? _memoField.getText().toString() : _values[_id];
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // The value is used as the tel: number as it stands; this listener only
                        // offers the action when the value passed Utils.isPhoneValid.
                        callIntent.setData(Uri.parse("tel:" + num));
                        startActivity(callIntent);
                    }
                }
            });

            emailAction.setTitle(getResources().getString(R.string.email_title));
            emailAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_call));
            emailAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    if (_id >= 0 && _id <= 10 || _id == 1003) {
                        String email = _id == 1003 ? _memoField.getText().toString() : _values[_id];
                        // Opens a compose screen addressed to the value through a mailto URI.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(emailIntent);
                    }
                }
            });

            // Created here and not in the field declarations, so setCurrentItem can only run after
            // onCreateView.
            _labels = new String[10];
            _values = new String[10];

            _iconField = v.findViewById(R.id.icon);
            _iconField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editIcon();
                }
            });

            _itemNameField = v.findViewById(R.id.label);
            _itemNameField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An existing item gets a popup with edit and copy; for a new, unsaved item a
                    // tap goes straight to the editor.
                    if (_item != null) {
                        _id = 1000;
                        _quickAction = new QuickAction(v);
                        _quickAction.addActionItem(editAction);
                        _quickAction.addActionItem(copyAction);
                    _quickAction.show();
                    } else {
                        editItem();
                    }
                }
            });

            _typeField = v.findViewById(R.id.type);
            _typeField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_item != null) {
                        _id = 1001;
                        _quickAction = new QuickAction(v);
                        _quickAction.addActionItem(editAction);
                        _quickAction.show();
                    } else
                        editType();
                }
            });

            _categoryField = v.findViewById(R.id.category);
            _categoryField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_item != null) {
                        _id = 1002;
                        _quickAction = new QuickAction(v);
                        _quickAction.addActionItem(editAction);
                        _quickAction.show();
                    } else
                        editCategory();
                }
            });

            _table = v.findViewById(R.id.table2);
            _memoField = v.findViewById(R.id.memo);
            _memoField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The memo popup offers only the actions that fit its content: copy when
                    // non-empty, call for a phone number, email for an address, and browser for
                    // text starting with a URL prefix.
                    if (_item != null) {
                        _id = 1003;
                        String memo = _memoField.getText().toString();
                        _quickAction = new QuickAction(v);
                        _quickAction.addActionItem(editAction);
                        if (!memo.equals(""))
                            _quickAction.addActionItem(copyAction);
                        if (Utils.isPhoneValid(memo)) {
                            _quickAction.addActionItem(callAction);
                        }
                        if (Utils.isEmailValid(memo)) {
                            _quickAction.addActionItem(emailAction);
                        }
                        if (memo.startsWith("http://")
                                || memo.startsWith("https://")
                                || memo.startsWith("ftp://")
                                || memo.startsWith("www.")) {
                            _quickAction.addActionItem(openURLAction);
                        }

                        _quickAction.show();
                    } else
                        editMemo();
                }
            });

            // The timestamp line is filled only when an item is already set as the view is
            // created; stored times are in seconds, hence the multiplication by 1000. Each part
            // appears only when its time is above zero.
            if (_item != null) {
                Calendar cal = Calendar.getInstance();
                TimeZone tz = TimeZone.getDefault();
                cal.add(Calendar.MILLISECOND, tz.getOffset(cal.getTimeInMillis()));
                SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                _modifiedTimeField = v.findViewById(R.id.modifiedTime);
                _modifiedTimeField.setText((_item.getModifiedTime() > 0 ? (getResources().getString(R.string.modified_title) + ": " + dateFormatGmt.format(new Date(_item.getModifiedTime() * 1000L))) : "") +
                                (_item.getCreatedTime() > 0 ? ("  " + getResources().getString(R.string.created_title) + ": " + dateFormatGmt.format(new Date(_item.getCreatedTime() * 1000L))) : ""));

            }


            Toolbar bottomAppBar = v.findViewById(R.id.toolbar_bottom);
            ImageButton deleteButton = bottomAppBar.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            getActivity());
                    alertDialog.setMessage(getResources().getString(R.string.delete_warning));

                    alertDialog.setPositiveButton(getResources().getString(R.string.yes_button_name),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // A new item with no ID is not in the data store, so only
                                        // the list refresh happens.
                                        if (_itemID != null)
                                            DataController.getInstance().deleteItem(_itemID, true);
                                        fragmentEventListener.saveEventAndRefresh();
                                    } catch (Exception ex) {
                                        showAlert("Error:"  + ex.getMessage());
                                    }
                                }
                            });

                    alertDialog.setNegativeButton(getResources().getString(R.string.no_button_name),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    alertDialog.show();
                }
            });
            ImageButton templateButton = bottomAppBar.findViewById(R.id.templateButton);
            templateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShowTemplateList();
                }
            });
            ImageButton copyButton = bottomAppBar.findViewById(R.id.copyButton);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            getActivity());
                    alertDialog.setMessage(getResources().getString(R.string.duplicate_warning));

                    alertDialog.setPositiveButton(getResources().getString(R.string.yes_button_name),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // onCreateDuplicate saves a copy under a new ID; the fragment
                                    // then goes on editing the copy, not the original.
                                    onCreateDuplicate();
                                }
                            });

                    alertDialog.setNegativeButton(getResources().getString(R.string.no_button_name),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    alertDialog.show();
                }
            });

        } catch (Exception ex) {
            // Any failure while wiring the views is reported in a dialog, and the view is still
            // returned.
            showAlert("DetailFeagment.onCreateView: Error:"  + ex.getMessage());
        }
        return v;
    }

    /**
     * Hides or shows the layout panel panell; getView() must be non-null, so this works only after
     * onCreateView.
     */
    void hide(boolean yes) {
        LinearLayout panelL = getView().findViewById(R.id.panell);
        if (yes) {
            panelL.setVisibility(View.GONE);
        } else {
            panelL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one table row for the given index and stores its views in _labelArray and
     * _valueArray. A non-empty hint marks the row as the empty placeholder: tapping it opens the
     * value editor directly instead of a popup, and no separator line is drawn under it.
     */
    void addRow(final int index, final String hint) {
        TableRow tr = new TableRow(getActivity());
        TableRow.LayoutParams trParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);

        tr.setLayoutParams(trParams);

        TextView labelField = new TextView(getActivity());
        labelField.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources().getDisplayMetrics()));
        labelField.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        labelField.setSingleLine(false);

        labelField.setPadding(10, 1, 1, 1);
        labelField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        labelField.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        labelField.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A colon is added after non-blank labels only, so blank labels do not show a lone colon.
        if (_labels[index].trim().equals(""))
            labelField.setText(_labels[index]);
        else
            labelField.setText(_labels[index]+":");
        _labelArray[index] = labelField;

        TextView valueField = new TextView(getActivity());
        valueField.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));

        // Masked rows show a fixed placeholder; code elsewhere detects masking by comparing the
        // displayed text against this exact string.
        if (isMasked(index)) {
            valueField.setText("* * * * * * *");
        } else {
            valueField.setText(_values[index]);
        }
        valueField.setPadding(18, 1, 1, 1);
        valueField.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector2));
        valueField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        // The view id is the row index.
        valueField.setId(index);
        valueField.setHint(hint);
        valueField.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        valueField.setSingleLine(false);
        valueField.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        _valueArray[index] = valueField;

        valueField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _id = index;
                // Uses the displayed text, so a masked row is checked as the placeholder: the copy
                // actions still appear and the real value is copied, while the call action is
                // withheld.
                String value = _valueArray[index].getText().toString();
                if (_valueArray[index].getHint().length() == 0) {
                    _quickAction = new QuickAction(v);
                    _quickAction.addActionItem(editAction);

                    if (!value.equals(""))
                        _quickAction.addActionItem(copyAction);
                    if (!value.equals(""))
                        _quickAction.addActionItem(copyWSAction);
                    if (isMasked(index)) {
                        unmaskAction.setTitle(getResources().getString(value.equals("* * * * * * *") ? R.string.unmask_title : R.string.mask_title));
                        _quickAction.addActionItem(unmaskAction);
                    }
                    if (!isMasked(index) && Utils.isPhoneValid(value)) {
                        _quickAction.addActionItem(callAction);
                    }
                    if (Utils.isEmailValid(value)) {
                        _quickAction.addActionItem(emailAction);
                    }
                    if (value.startsWith("http://")
                            || value.startsWith("https://")
                            || value.startsWith("ftp://")
                            || value.startsWith("www.")) {
                        _quickAction.addActionItem(openURLAction);
                    }
                    _quickAction.show();
                } else {
                    // Placeholder rows skip the popup and open the editor for that row.
                    if (_id >= 0 && _id <= 10) {
                        editValue(_labels[_id], _values[_id], _id);
                    }
                }
            }
        });

        tr.addView(labelField);
        tr.addView(valueField);
        _table.addView(tr, new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (hint.equals("")) {
            View horizontalLine = new View(getActivity());
            horizontalLine.setLayoutParams(new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1));
            horizontalLine.setBackgroundColor(Color.rgb(128, 128, 128));
            _table.addView(horizontalLine);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement onFragmentEventListener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            fragmentEventListener = (onFragmentEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onFragmentEventListener");
        }
    }

    /**
     * Adds the duplicate suffix to the caption and clears _itemID, so saveItem takes the new-item
     * branch and creates a fresh ID with both timestamps set to now.
     */
    void onCreateDuplicate() {
        _itemNameField.setText(_itemNameField.getText().toString()  + " " + getResources().getString(R.string.duplicate));
        _itemID = null;
        // the original item keeps the arrays saved so far: the copy needs its own
        _labels = _labels.clone();
        _values = _values.clone();
        saveItem();
    }

    /**
     * Timestamps are stored in seconds. A new item gets a fresh ID, and its created and modified
     * times are both set to now. An update keeps _createdTime from when the item was loaded. Any
     * failure is shown in a dialog and skips the backup.
     */
    void saveItem() {
        try {
            if (_itemID == null) {
                _itemID = Utils.getUniqueID();
                Item item = new Item(_itemID, _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis()/1000, System.currentTimeMillis()/1000);
                DataController.getInstance().addItem(item);
                fragmentEventListener.saveEventAndRefresh();
            } else {
                Item item = new Item(_itemID, _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis()/1000, _createdTime);
                DataController.getInstance().updateItem(item);
                // A changed type moves the item to another list, so a full refresh is asked for;
                // otherwise saveEvent is enough.
                if (_originalTypeID != null  && !_type.id.equals(_originalTypeID)) {
                    fragmentEventListener.saveEventAndRefresh();
                } else {
                    fragmentEventListener.saveEvent();
                }
            }
            autoBackup();
			Intent intent = new Intent("");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } catch (Exception ex) {
            showAlert("Save item error: "  + ex.getMessage());
        }
    }

    /**
     * Runs only when the AutoBackup option is exactly "1". The write happens on a new thread, so
     * saving does not wait for it.
     */
    void autoBackup() throws Exception{
        String autoBackup = DataController.getInstance().getOption("AutoBackup");
        if (autoBackup != null && autoBackup.equals("1")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String dateString = sdf.format(new Date());
                        try {
                            // The file name carries only the date and is opened without append, so
                            // each save on the same day overwrites that day's backup.
                            FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DataVaultAutoBackup"  + dateString + ".dvx",
                                    false);
                            OutputStreamWriter osw = new OutputStreamWriter(fout);
                            osw.write(DataController.getInstance().toSyncXml());
                            // The writer buffers its output, so it must be flushed before the
                            // underlying stream is closed, or the end of the XML would be lost.
                            osw.flush();
                            fout.close();
                        } catch (Exception ex) {
                            // Backup errors are only logged, so a failed backup never reaches the
                            // user.
                            Log.d("DetailFragment", "" + ex);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Tests bit index of _mask; for example, with _mask 5 (binary 101), rows 0 and 2 are masked
     * and row 1 is not.
     */
    boolean isMasked(int index) {
        return ((_mask & (1 << index)) != 0);
    }

    /**
     * Sets or clears one bit; for example, setMasked(false, 2) on mask 5 gives 5 & ~4 = 1.
     */
    void setMasked(boolean masked, int index) {
        if (masked)
            _mask = _mask | (1 << index);
        else
            _mask = _mask & (~(1 << index));
    }

    /**
     * Returns false as soon as one of the ten row positions has neither a label view nor a value
     * view, meaning that row was never added to the table.
     */
    boolean isAllValuesFilled() {
        for (int i = 0; i < 10; i++) {
            if (_labelArray[i] == null && _valueArray[i] == null)
                return false;
        }
        return true;
    }

    /**
     * Ignores anything but RESULT_OK. Codes 1001 to 1006 update the name, category, type, memo,
     * icon or template, and 1010 to 1020 update a value row. Any handled code of 1000 or more ends
     * in saveItem, except the category branch when the category has no live type, which returns
     * before saving.
     */
    protected void onResult(int fieldID, int status, Intent data) {
        if (status == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (fieldID == 1001) {
                _itemNameField.setText(extras.getString(LABEL));
            } else if (fieldID == 1002) {
                Category category = data.getParcelableExtra(CATEGORY);
                if (category != null) {
                    _category = category;
                    TextView categoryField = getView().findViewById(R.id.category);
                    categoryField.setText(_category.name);

                    TextView typeField = getView().findViewById(R.id.type);
                    // deleted types stay in the type list: skip them
                    ArrayList<Category> list = new ArrayList<Category>();
                    for (Category t : DataController.getInstance().getTypeList(_category.id)) {
                        if (t.deleteTime == 0) list.add(t);
                    }
                    // With no live type, _type is cleared and the method returns before saveItem,
                    // so an item is never saved without a type.
                    if (list.size() <= 0) {
                        typeField.setText(getResources().getString(R.string.tap_type_name));
                        _type = null;
                        return;
                    } else {
                        _type = list.get(0);
                        typeField.setText(_type.name);
                    }
                }
            } else if (fieldID == 1003) {
                Category type = data.getParcelableExtra(TYPE);
                if (type != null) {
                    _type = type;
                    TextView typeField = getView().findViewById(R.id.type);
                    typeField.setText(_type.name);
                }
            } else if (fieldID == 1004) {
                if (extras.getString(LABEL) != null) {
                    _memoField.setText(extras.getString(LABEL));
                }
            } else if (fieldID == 1005) {
                // The icon number comes back as a string and is stored as an int; the drawable
                // name is built from the same string, so "7" loads icon7.
                _iconID = Integer.parseInt(extras.getString(LABEL));
                _iconField.setImageResource(getResId("icon" + extras.getString(LABEL)));

            } else if (fieldID == 1006) {            // template event
                Template template = data.getParcelableExtra(TEMPLATE);
                if (template != null) {
                    // Copies every template entry into the labels, including empty ones, and
                    // updates only rows that already have views; the values are untouched.
                    for (int i = 0; i < template.values.length; i++) {
                        _labels[i] = template.values[i];
                        TextView tf = _labelArray[i];
                        if (tf != null)
                            tf.setText(template.values[i]);
                    }
                    _iconID = template.iconId;
                    _iconField.setImageResource(getResId("icon" + template.iconId));
                }
            } else if (fieldID >= 1010 && fieldID <= 1020) {
                int index = fieldID - 1010;
                // Only the exact string "yes" masks the row; any other value clears its bit.
                if (extras.getString(MASK).equals("yes")) {
                    setMasked(true, index);
                } else {
                    setMasked(false, index);
                }
                _labels[index] = extras.getString(LABEL);
                _values[index] = extras.getString(VALUE);
                // Clearing the hint turns the edited row from the placeholder into a normal row,
                // so the next tap opens the popup.
                _valueArray[index].setHint("");
                _labelArray[index].setText(extras.getString(LABEL));
                if (isMasked(index)) {
                    _valueArray[index].setText("* * * * * * *");
                } else {
                    _valueArray[index].setText(extras.getString(VALUE));
                }

                // If no empty (hinted) row is left, add one after the last row

                for (int i = 9; i >= 0; i--) {
                    TextView tf = _valueArray[i];

                    if (tf != null && tf.getHint().length() != 0)
                        break;
                    // Reached only when no row still has a hint. The highest row with a view, j,
                    // gets a new hinted row at j + 1 unless j is 9. For example, after row 3, the
                    // old placeholder, is filled in, row 4 is added as the new placeholder.
                    if (i == 0) {
                        for (int j = 9; j >= 0; j--) {
                            if (_valueArray[j] != null || _labelArray[j] != null) {
                                if (j < 9)
                                    addRow(j + 1, getResources().getString(R.string.tap_title));
                                break;
                            }
                        }
                        break;
                    }
                }

            }
            if (fieldID >= 1000) {
                saveItem();
            }

        }
    }

    /**
     * Lists the templates that are not deleted, sorted by their text form. Picking one overwrites
     * a label only where the template entry is non-empty, keeps all values, sets the icon, saves,
     * and rebuilds the table with the same last-used-row rule as setCurrentItem.
     */
    void onShowTemplateList() {
        ArrayList<Template> list = DataController.getInstance().getTemplateList();
        final ArrayList<Template> visible = new ArrayList<Template>();
        for (int i = 0; i < list.size(); i++) {
            Template template = list.get(i);
            if (template.deleteTime == 0)
                visible.add(template);
        }

        Collections.sort(visible, new ComparatorByName());

        String[] items = new String[visible.size()];
        for (int i = 0; i < visible.size(); i++) {
            Template template = visible.get(i);
            items[i] = template.toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.choose_template));
        builder.setItems(items,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Template template = visible.get(which);
                        for (int i = 0; i < _labels.length; i++) {
                            if (!template.values[i].isEmpty())
                                _labels[i] = template.values[i];
                        }
                        _iconID = template.iconId;
                        _iconField.setImageResource(getResId("icon" + template.iconId));
                        saveItem();
                        _table.removeAllViews();
                        // Now add it back
                        int max = 9;
                        for (; max >= 0; max--) {
                            if (!_labels[max].equals("") || !_values[max].equals(""))
                                break;
                        }

                        for (int i = 0; i <= max; i++) {
                            addRow(i, "");
                        }
                        if (max < 9) {
                            addRow(max + 1, getResources().getString(R.string.tap_title));
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    void showAlert(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("DataVault");
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.appicon);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Looks up the drawable field of that name through reflection; any missing name or lookup
     * failure returns -1.
     */
    public int getResId(String variableName) {

        try {
            Field idField = R.drawable.class.getField(variableName);
            return idField.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Orders templates by their toString text, which is also the text shown in the chooser.
     */
    public class ComparatorByName implements Comparator<Template> {
        public int compare(Template template1, Template template2) {
            return (template1.toString()).compareTo(template2.toString());
        }
    }


}
