/*
 * Shows one stored entry (name, type, category, icon, up to ten label/value rows and a memo) and
 * lets the user change each piece through child activities. onCreate loads the entry from the
 * DataController singleton, resolves its type and parent category, builds the row table with
 * addRow and wires tap handlers that set the shared _id selector before opening a QuickAction
 * popup of shared ActionItems. Every child activity answers through onActivityResult, keyed by
 * request code (row index 0–9, or 100, 200, 300, 700, 800, 900), which updates the screen state
 * and calls saveItem, so each accepted edit is stored at once, optionally followed by a background
 * backup. Per-row hiding lives in the _mask bit field, and leaving the screen returns a "refresh"
 * flag plus the entry's uid to the caller.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * onCreate needs the DataController singleton to exist; every load, save and delete here goes
 * through it.
 */
public class DetailActivity extends MyActivity {

    /**
     * Request code passed to ActivityCompat.requestPermissions for CALL_PHONE and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CALL_PHONE = 112;//permission
    /**
     * Item ids for the options menu, dispatched by the switch in onOptionsItemSelected.
     */
    public static final int SAVE_ID = 100;
    public static final int EDIT_ID = 101;
    public static final int EMAIL_ID = 102;
    public static final int TEMPLATE_ID = 103;
    public static final int DELETE_ID = 104;
    /**
     * Extra keys read from the result intents of the child activities; LABEL also carries the
     * returned name, memo text and icon index, not only row labels.
     */
    public static final String LABEL = "LabelResult";
    public static final String VALUE = "ValueResult";
    public static final String MASK = "MaskResult";
    public static final String TEMPLATE = "Template";
    public static final String TYPE = "Type";
    public static final String CATEGORY = "Category";

    /**
     * Views of row i sit at index i; an entry stays null until addRow builds that row, which is
     * how onActivityResult finds the last built row.
     */
    private TextView _labelArray[] = new TextView[10];
    private TextView _valueArray[] = new TextView[10];

    private ImageView _iconField;
    private TextView _itemNameField;
    private TextView _memoField;
    private TextView _modifiedTimeField;
    /**
     * Working copies of the ten labels and values; onCreate fills every slot with a non-null
     * string, and saveItem passes these arrays directly into each Item it builds.
     */
    private String _labels[];
    private String _values[];
    /**
     * Selects what the shared action listeners work on: 0–9 is a table row, 1000 the name, 1001
     * the type, 1002 the category and 1003 the memo. Each tap handler sets it before showing its
     * popup.
     */
    private int _id;
    /**
     * Bit i set means row i is displayed as the asterisk placeholder instead of its value.
     */
    private int _mask;
    private boolean isUnMaskedByUser;
    private Category _type;
    private Category _category;
    /**
     * Type id the entry had when loaded; the SAVE_ID branch compares against it to decide whether
     * the caller must refresh.
     */
    private ID _originalTypeID;
    private TableLayout _table;
    /**
     * Null while the entry has never been stored; saveItem assigns a new id on the first save and
     * later saves update that id.
     */
    private ID _itemID;
    /**
     * Creation time read at load, passed unchanged to every update so only the modified time
     * moves.
     */
    private long _createdTime;
    private QuickAction _quickAction;
    private ImageView _addButton;
    /**
     * Set after any successful saveItem and reported as "refresh" when leaving through back or the
     * up arrow.
     */
    private boolean _needRefresh = false;
    /**
     * Icon index; the drawable is looked up by the name "icon" followed by this number, so index 5
     * gives "icon5".
     */
    private int _iconID;

    /**
     * The seven action items are created once and reused by every popup; since their listeners
     * read _id, whatever tap opened the popup decides which field they act on.
     */
    private ActionItem editAction = new ActionItem();
    private ActionItem copyAction = new ActionItem();
    private ActionItem copyWSAction = new ActionItem();
    private ActionItem unmaskAction = new ActionItem();
    private ActionItem openURLAction = new ActionItem();
    private ActionItem callAction = new ActionItem();
    private ActionItem emailAction = new ActionItem();

    /**
     * Opens TextActivity with the current name; the answer arrives as request 100, which replaces
     * the name and saves.
     */
    void editItem() {
        Intent intent = new Intent();
        intent.putExtra("caption", getResources().getString(R.string.item_name_hint));
        intent.putExtra("value", _itemNameField.getText().toString());
        intent.setClass(DetailActivity.this, TextActivity.class);
        startActivityForResult(intent, 100);
    }

    /**
     * Opens ManageActivity in mode "1" limited to types under the current category; request 800
     * returns the chosen type under the TYPE key.
     */
    void editType() {
        Intent intent = new Intent();
        intent.putExtra("mode", "1");
        intent.putExtra("type", "1");
        intent.putExtra("parent", _category.id.toHexString());
        intent.setClass(this, ManageActivity.class);
        startActivityForResult(intent, 800);
    }

    /**
     * Opens ManageActivity in mode "0" for picking a category; request 700 returns it under the
     * CATEGORY key and the type is then reset.
     */
    void editCategory() {
        Intent intent = new Intent();
        intent.putExtra("mode", "0");
        intent.putExtra("type", "1");
        intent.setClass(this, ManageActivity.class);
        startActivityForResult(intent, 700);
    }

    /**
     * Opens MemoActivity with the current memo text; request 200 writes the returned text back
     * when it is non-null.
     */
    void editMemo() {
        Intent intent = new Intent();
        intent.putExtra("caption", "");
        intent.putExtra("value", _memoField.getText().toString());
        intent.setClass(this, MemoActivity.class);
        startActivityForResult(intent, 200);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // An empty string stands for an entry that was never saved; onCreate turns it back into a
        // null _itemID.
        if (_itemID != null) savedInstanceState.putString("uid", _itemID.toHexString());
        else savedInstanceState.putString("uid", "");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Completes the call action that had to stop for the permission dialog: on grant it dials
        // the number that action would have used, on denial it shows a toast. Either way the
        // auto-lock timeout disabled before the request is switched back on.
        switch (requestCode) {
            case REQUEST_CALL_PHONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Relies on _id still holding the field tapped before the dialog, memo text
                    // for 1003 and the row value otherwise.
                    String text = _id == 1003 ? _memoField.getText().toString() : _values[_id];
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + text));
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "The app was not allowed to phone call.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
        }
        // 恢复计时
        enableTimeOut();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the data controller nothing can be loaded or stored, so the activity closes
        // before inflating its layout.
        if (DataController.getInstance() == null) {
            finish();
            return;
        }

        setContentView(R.layout.details);

        // Everything below runs in one try block: a failure, such as the missing type or category
        // exceptions thrown further down, shows its message and leaves the screen built only up to
        // that point.
        try {
            editAction.setTitle(getResources().getString(R.string.edit_title));
            editAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_edit));
            editAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    // One edit action serves all fields, so the branch on _id picks the matching
                    // editor; rows go to ValueActivity through editValue.
                    if (_id == 1000) {
                        editItem();
                    } else if (_id == 1001) {
                        editType();
                    } else if (_id == 1002) {
                        editCategory();
                    } else if (_id == 1003) {
                        editMemo();
                    } else if (_id >= 0 && _id <= 10) {
                        editValue(_labels[_id], _values[_id], _id);
                    }
                }
            });

            copyAction.setTitle(getResources().getString(R.string.copy_title));
            copyAction.setIcon(getResources().getDrawable(R.drawable.ic_action_copy));
            copyAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    // Uses the older android.text.ClipboardManager, whose setText places plain
                    // text on the clipboard.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (_id == 1000) {
                        clipboard.setText(_itemNameField.getText().toString());
                    } else if (_id == 1003) {
                        clipboard.setText(_memoField.getText().toString());
                    } else if (_id >= 0 && _id <= 10 && _values[_id] != null) {
                        clipboard.setText(_values[_id]);
                    }
                }
            });

            copyWSAction.setTitle(getResources().getString(R.string.copy_space_title));
            copyWSAction.setIcon(getResources().getDrawable(R.drawable.ic_action_copy));
            copyWSAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the row value with every space character removed, so "1234 5678 9012"
                    // is copied as "123456789012".
                    if (_id >= 0 && _id <= 10) {
                        String t = _values[_id].replace(" ", "");
                        if (_values[_id] != null) clipboard.setText(t);
                    }
                }
            });

            unmaskAction.setTitle(getResources().getString(R.string.unmask_title));
            unmaskAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_view));
            unmaskAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    if (_id >= 0 && _id <= 10) {
                        // The toggle looks at what the row currently shows, not at the mask bit:
                        // the asterisk placeholder is swapped for the real value and the action is
                        // retitled to mask, any other text is hidden again. The bit in _mask is
                        // never changed here, so the row is masked again when it is rebuilt.
                        if (isMasked(_id)) {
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
                }
            });

            openURLAction.setTitle(getResources().getString(R.string.open_browser_title));
            openURLAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_info_details));
            openURLAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    // Because && binds tighter than ||, this reads as "a row index 0–10, or the
                    // memo".
                    if (_id >= 0 && _id <= 10 || _id == 1003) {
                        String text = _id == 1003 ? _memoField.getText().toString() : _values[_id];
                        if (!text.startsWith("http://") && !text.startsWith("https://")) {
                            text = "http://" + text;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                        startActivity(intent);
                    }
                }
            });

            callAction.setTitle(getResources().getString(R.string.call_title));
            callAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_call));
            callAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    if (_id >= 0 && _id <= 10 || _id == 1003) {
                        // ACTION_CALL needs the CALL_PHONE runtime permission; when it is already
                        // granted the number is dialed directly, otherwise the request below is
                        // made and the call is finished in onRequestPermissionsResult.
                        if (ActivityCompat.checkSelfPermission(DetailActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            String text = _id == 1003 ? _memoField.getText().toString() : _values[_id];
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + text));
                            startActivity(intent);
                        } else {
                            //请求CALL_PHONE权限，用户允许后可返回onRequestPermissionResult，REQUEST_CALL_PHONE为自定义请求码
                            // 在该Activity暂时退到后台后禁用自动锁定
                            disableTimeOut();
                            ActivityCompat.requestPermissions(DetailActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
                        }
                    }
                }
            });

            emailAction.setTitle(getResources().getString(R.string.email_title));
            emailAction.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_call));
            emailAction.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _quickAction.dismiss();
                    if (_id >= 0 && _id <= 10 || _id == 1003) {
                        String text = _id == 1003 ? _memoField.getText().toString() : _values[_id];
                        // Builds a mailto URI with the text as recipient; FLAG_ACTIVITY_NEW_TASK
                        // launches the mail app in its own task.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", text, null));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });

            // Allocated before any loading so that every path below can assume ten slots.
            _labels = new String[10];
            _values = new String[10];

            Item item = null;

            // A uid saved in a previous instance of this activity is only a fallback; an item
            // passed in the intent takes precedence below.
            if (savedInstanceState != null) {
                String uid = savedInstanceState.getString("uid");
                if (uid.isEmpty()) _itemID = null;
                else _itemID = new ID(uid);
            }

            // Only the id is taken from the passed parcel; the entry itself is reloaded from
            // DataController, so the screen shows the stored data.
            Item passedItem = getIntent().getParcelableExtra("item");
            ID itemID;
            if (passedItem != null) itemID = passedItem.getID();
            else itemID = null;

            if (itemID != null) {
                item = DataController.getInstance().getItem(itemID);
            } else if (_itemID != null) {
                item = DataController.getInstance().getItem(_itemID);
            }

            if (item != null) {
                _itemID = item.getID();
                _originalTypeID = item.getTypeUID();
                _mask = item.getMask();
                _createdTime = item.getCreatedTime();
                for (int i = 0; i < 10; i++) {
                    // Null labels and values become empty strings so that the equals("") checks
                    // and the concatenations later never meet null.
                    _labels[i] = new String(item.getLabels()[i] == null ? "" : item.getLabels()[i]);
                    _values[i] = new String(item.getValues()[i] == null ? "" : item.getValues()[i]);
                }
            } else {
                for (int i = 0; i < 10; i++) {
                    _labels[i] = new String();
                    _values[i] = new String();
                }
            }

            //Icon Image
            _iconID = item != null ? item.getIconID() : 0;
            _iconField = findViewById(R.id.icon);
            // The icon picker answers as request 300 with the index as a string, which replaces
            // _iconID and this image.
            _iconField.setImageResource(getResId("icon" + _iconID));
            _iconField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The current icon index is sent as a string so the picker can mark it.
                    intent.putExtra("value", "" + _iconID);
                    intent.setClass(DetailActivity.this, IconMatrixActivity.class);
                    startActivityForResult(intent, 300);
                }
            });

            //Item Name
            final Item existingItem = item;
            _itemNameField = findViewById(R.id.label);
            // A new entry starts with an empty name.
            _itemNameField.setText(item != null ? item.getCaption() : "");
            _itemNameField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A saved entry gets a popup of edit and copy; for a new entry, tapping goes
                    // straight to the editor. existingItem is a final copy of item so inner
                    // classes can read it.
                    if (existingItem != null) {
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

            // This one list holds both levels: entries with a null parentId are categories,
            // entries with a parent are types.
            ArrayList<Category> datalist = DataController.getInstance().getCategoryList();

            //Type Name
            if (item != null) {
                // The type is the child entry whose id matches the entry's type uid; the first
                // match wins.
                for (int i = 0; i < datalist.size(); i++) {
                    Category c = datalist.get(i);
                    if (c.parentId != null) {
                        if (c.id.equals(item.getTypeUID())) {
                            _type = c;
                            break;
                        }
                    }
                }
            } else {
                // New entries start in the controller's unfiled type.
                _type = DataController.UNFILED_TYPE;
            }

            // A stored entry whose type uid matches no type stops setup here; the catch at the end
            // of onCreate shows this message.
            if (_type == null) throw new Exception(getResources().getString(R.string.parent_type_error));

            //Category Name
            for (int i = 0; i < datalist.size(); i++) {
                Category c = datalist.get(i);
                // The category is the top-level entry whose id equals the resolved type's
                // parentId.
                if (c.parentId == null) {
                    if (c.id.equals(_type.parentId)) {
                        _category = c;
                        break;
                    }
                }
            }

            // A type whose parent is not in the list stops setup the same way.
            if (_category == null) throw new Exception(getResources().getString(R.string.parent_category_error));

            TextView typeField = findViewById(R.id.type);
            typeField.setText(_type.name);
            // Like the name field: saved entries get a popup with only the edit action, new
            // entries open the type picker directly.
            typeField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (existingItem != null) {
                        _id = 1001;
                        _quickAction = new QuickAction(v);
                        _quickAction.addActionItem(editAction);
                        _quickAction.show();
                    } else {
                        editType();
                    }
                }
            });

            TextView categoryField = findViewById(R.id.category);
            categoryField.setText(_category.name);
            // Same pattern for the category; choosing a new category also resets the type in
            // onActivityResult.
            categoryField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (existingItem != null) {
                        _id = 1002;
                        _quickAction = new QuickAction(v);
                        _quickAction.addActionItem(editAction);
                        _quickAction.show();
                    } else {
                        editCategory();
                    }
                }
            });

            //加载默认模式
            if (existingItem == null) {
                // The option holds the template id as hex text; a missing or empty option means no
                // default template is set.
                String templateID = DataController.getInstance().getOption("DefaultTemplate");
                Template t = null;
                if (templateID != null && !templateID.equals("")) {
                    t = DataController.getInstance().getTemplate(new ID(templateID));
                }
                // a default template that was deleted, or is gone, is no default
                if (t != null && t.deleteTime == 0) {
                    // Only non-empty template labels overwrite the current ones; values are never
                    // touched by a template.
                    for (int i = 0; i < _labels.length; i++) {
                        if(t.values[i].isEmpty() == false) {
                            _labels[i] = t.values[i];
                        }
                    }
                    _iconID = t.iconId;
                    _iconField.setImageResource(getResId("icon" + t.iconId));

                } else {
                    // With no usable default the user is asked to choose a template as soon as a
                    // new entry opens.
                    onShowTemplateList();
                }
            }

            //Table
            _table = findViewById(R.id.table2);
            // num ends as the index of the last row that has a label or a value. Example: rows 0–3
            // filled and 4–9 empty gives num 3, so rows 0–3 are built and row 4 becomes the tap
            // row; if every row is empty, num is -1 and only tap row 0 is built.
            int num = 9;
            for (int i = 9; i >= 0; i--) {
                if (_labels[i].equals("") && _values[i].equals("")) {
                    num--;
                } else {
                    break;
                }
            }

            for (int i = 0; i <= num; i++) {
                addRow(i, "");
            }
            //add tap to add row
            if (num < 9) {
                // Only one placeholder row is added, and its non-empty hint is what marks it as
                // the tap row in the click handlers and in onActivityResult.
                addRow(1 + num, getResources().getString(R.string.tap_title));
            }

            //Memo
            _memoField = findViewById(R.id.memo);
            // New entries start with an empty memo.
            _memoField.setText(item != null ? item.getMemo() : "");
            _memoField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (existingItem != null) {
                        _id = 1003;
                        String text = _memoField.getText().toString();
                        _quickAction = new QuickAction(v);
                        _quickAction.addActionItem(editAction);
                        if (!text.equals("")) _quickAction.addActionItem(copyAction);
                        if (Utils.isPhoneValid(text)) _quickAction.addActionItem(callAction);
                        if (Utils.isEmailValid(text)) _quickAction.addActionItem(emailAction);
                        if (text.startsWith("http://") || text.startsWith("https://") || text.startsWith("ftp://") || text.startsWith("www.")) {
                            _quickAction.addActionItem(openURLAction);
                        }
                        _quickAction.show();
                    } else {
                        editMemo();
                    }
                }
            });

            if (item != null) {
                Calendar c = Calendar.getInstance();
                TimeZone timeZone = TimeZone.getDefault();
                c.add(Calendar.MILLISECOND, timeZone.getOffset(c.getTimeInMillis()));
                // Times are stored in seconds and multiplied by 1000 for Date. Each part is added
                // only when its time is positive, so an entry without times shows an empty line.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                _modifiedTimeField = findViewById(R.id.modifiedTime);
                _modifiedTimeField.setText((item.getModifiedTime() > 0 ? getResources().getString(R.string.modified_title) + ": " + sdf.format(new Date(1000 * item.getModifiedTime())) : "") + ( item.getCreatedTime() > 0 ? "  "+ getResources().getString(R.string.created_title) + ": " + sdf.format(new Date(1000 * item.getCreatedTime())) : ""));
            }

            //bottom bar
            Toolbar toolbar = findViewById(R.id.toolbar_bottom);
            // Delete asks first; a saved entry is removed with deleteItem(_itemID, true) and the
            // caller is told to refresh, while an unsaved one just closes with "no".
            ImageButton deleteButton = toolbar.findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                    builder.setMessage(getResources().getString(R.string.delete_warning));
                    builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (_itemID != null) {
                                    DataController.getInstance().deleteItem(_itemID, true);
                                    Intent intent = new Intent();
                                    intent.putExtra("refresh", "yes");
                                    DetailActivity.this.setResult(RESULT_OK, intent);
                                    DetailActivity.this.finish();
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("refresh", "no");
                                    DetailActivity.this.setResult(RESULT_OK, intent);
                                    DetailActivity.this.finish();
                                }
                            } catch (Exception e) {
                                // A delete failure keeps the activity open and only shows the
                                // error.
                                showMessage("Error:" + e.getMessage());
                            }
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            });

            ImageButton templateButton = toolbar.findViewById(R.id.templateButton);
            templateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same template picker used for new entries; a choice overlays
                    // labels and saves right away.
                    onShowTemplateList();
                }
            });

            ImageButton copyButton = toolbar.findViewById(R.id.copyButton);
            copyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Duplication also asks first; on yes onCreateDuplicate stores a copy and this
                    // screen continues with the copy.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
                    builder.setMessage(getResources().getString(R.string.duplicate_warning));
                    builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCreateDuplicate();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            });
        } catch (Exception e) {
            showMessage(e.getMessage());
        }

        // The up arrow is handled as android.R.id.home in onOptionsItemSelected, which leaves the
        // same way as the back key.
        if(this.getActionBar() != null) {
            this.getActionBar().setDisplayShowHomeEnabled(false);
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    void onCreateDuplicate() {
        // The copy keeps all labels, values, icon, memo, mask and type; its name gets the
        // duplicate suffix after a space.
        _itemNameField.setText(_itemNameField.getText().toString() + " " + getResources().getString(R.string.duplicate));
        // A null id makes saveItem take its insert branch, which creates a new id and sets both
        // times to now.
        _itemID = null;
        // the original item keeps the arrays saved so far: the copy needs its own
        _labels = _labels.clone();
        _values = _values.clone();
        saveItem();
    }

    /**
     * Builds the label and value views of row i, records them in _labelArray and _valueArray and
     * appends them to _table. An empty hint makes a real row followed by a separator line; a
     * non-empty hint makes the tap row. _labels[i] and _values[i] must already be non-null.
     */
    void addRow(final int i, String hint) {
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

        //label
        final TextView labelField = new TextView(this);
        // Sizes are given in dp and converted to pixels, so the 130 dp label width is 260 px on a
        // screen of density 2.0.
        labelField.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, this.getResources().getDisplayMetrics()));
        labelField.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics()));
        labelField.setSingleLine(false);
        labelField.setPadding(10, 1, 1, 1);
        labelField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        labelField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        labelField.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
        // A colon is added only to labels with visible text, so "PIN" shows as "PIN:" while a
        // blank label stays blank.
        if (_labels[i].trim().equals("")) labelField.setText(_labels[i]);
        else labelField.setText(_labels[i] + ":");

        _labelArray[i] = labelField;
        labelField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and the value share identical handlers, so tapping either side of a
                // row acts the same way.
                _id = i;
                String text = _valueArray[i].getText().toString();
                // An empty hint means a real row, which gets a popup; the tap row still has its
                // hint and goes straight to the value editor.
                if (_valueArray[i].getHint().length() == 0) {
                    _quickAction = new QuickAction(v);
                    _quickAction.addActionItem(editAction);
                    if (!text.equals("")) _quickAction.addActionItem(copyAction);
                    if (!text.equals("")) _quickAction.addActionItem(copyWSAction);
                    // The title is chosen from what the row shows: the placeholder offers unmask,
                    // a shown value offers mask.
                    unmaskAction.setTitle(getResources().getString(text.equals("* * * * * * *") ? R.string.unmask_title : R.string.mask_title));
                    if (isMasked(i)) _quickAction.addActionItem(unmaskAction);
                    // Calling is offered only for rows without the mask bit.
                    if (!isMasked(i) && Utils.isPhoneValid(text)) _quickAction.addActionItem(callAction);
                    if (Utils.isEmailValid(text)) _quickAction.addActionItem(emailAction);
                    if (text.startsWith("http://") || text.startsWith("https://") || text.startsWith("ftp://") || text.startsWith("www.")) {
                        _quickAction.addActionItem(openURLAction);
                    }
                    _quickAction.show();
                } else {
                    if (_id >= 0 && _id <= 10) {
                        editValue(_labels[_id], _values[_id], _id);
                    }
                }
            }
        });

        //value
        final TextView valueField = new TextView(this);
        valueField.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics()));
        // Hidden rows show only the placeholder; the real value stays in _values and is shown by
        // the unmask action.
        if (isMasked(i)) valueField.setText("* * * * * * *");
        else valueField.setText(_values[i]);
        valueField.setPadding(18, 1, 1, 1);
        valueField.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.selector2));
        valueField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        // The row index becomes the view id, so row 3's value view has id 3.
        valueField.setId(i);
        valueField.setHint(hint);
        valueField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        valueField.setSingleLine(false);
        valueField.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
        _valueArray[i] = valueField;

        valueField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _id = i;
                String text = _valueArray[i].getText().toString();
                if (_valueArray[i].getHint().length() == 0) {
                    _quickAction = new QuickAction(v);
                    _quickAction.addActionItem(editAction);
                    if (!text.equals("")) _quickAction.addActionItem(copyAction);
                    if (!text.equals("")) _quickAction.addActionItem(copyWSAction);
                    unmaskAction.setTitle(getResources().getString(text.equals("* * * * * * *") ? R.string.unmask_title : R.string.mask_title));
                    if (isMasked(i)) _quickAction.addActionItem(unmaskAction);
                    if (!isMasked(i) && Utils.isPhoneValid(text)) _quickAction.addActionItem(callAction);
                    if (Utils.isEmailValid(text)) _quickAction.addActionItem(emailAction);
                    if (text.startsWith("http://") || text.startsWith("https://") || text.startsWith("ftp://") || text.startsWith("www.")) {
                        _quickAction.addActionItem(openURLAction);
                    }
                    _quickAction.show();
                } else {
                    if (_id >= 0 && _id <= 10) {
                        editValue(_labels[_id], _values[_id], _id);
                    }
                }
            }
        });


        tr.addView(labelField);
        tr.addView(valueField);
        _table.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        // Only real rows get the grey separator; the tap row gets it once it turns into a real row
        // and the table is rebuilt.
        if (hint.equals("")) {
            View line = new View(this);
            line.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
            line.setBackgroundColor(Color.rgb(128, 128, 128));
            _table.addView(line);
        }
    }

    /**
     * The request code is the row index itself, so a result for codes 0–9 reaches the final else
     * branch of onActivityResult. The mask extra is "yes" or "false", and the answer's MASK extra
     * is compared with "yes".
     */
    void editValue(String caption, String value, int id) {
        Intent intent = new Intent();
        intent.putExtra("label", caption);
        intent.putExtra("value", value);
        intent.putExtra("mask", isMasked(id) ? "yes" : "false");
        intent.setClass(DetailActivity.this, ValueActivity.class);
        startActivityForResult(intent, id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are applied; a cancelled child activity changes nothing and
        // nothing is saved.
        if (resultCode == RESULT_OK) {
            Bundle b = data.getExtras();

            if (requestCode == 100) {
                _itemNameField.setText(b.getString(LABEL));
            }
            else if (requestCode == 200) {
                if (b.getString(LABEL) != null) {
                    _memoField.setText(b.getString(LABEL));
                }
            }
            else if (requestCode == 300) {
                // The icon index comes back as text under LABEL and is parsed to an int for later
                // saves.
                _iconID = Integer.parseInt(b.getString(LABEL));
                _iconField.setImageResource(getResId("icon" + b.getString(LABEL)));
            }
            else if (requestCode == 700) {
                Category c = data.getParcelableExtra(CATEGORY);
                if (c != null) {
                    // Picking a category also resets the type to the first type of that category
                    // that has a zero deleteTime.
                    _category = c;
                    TextView categoryField = findViewById(R.id.category);
                    categoryField.setText(_category.name);
                    //Change to first type
                    TextView typeField = findViewById(R.id.type);
                    // deleted types stay in the type list: skip them
                    ArrayList<Category> list = new ArrayList<Category>();
                    for (Category t : DataController.getInstance().getTypeList(_category.id)) {
                        if (t.deleteTime == 0) list.add(t);
                    }
                    if (list.size() > 0) {
                        _type = list.get(0);
                        typeField.setText(_type.name);
                    } else {
                        typeField.setText(getResources().getString(R.string.tap_type_name));
                        _type = null;
                        showMessage(getResources().getString(R.string.empty_category_error));
                        // Returning here skips the saveItem call below, which would need a
                        // non-null _type; the entry keeps its stored type until a type is chosen.
                        return;
                    }
                }
            }
            else if (requestCode == 800) {
                Category t = data.getParcelableExtra(TYPE);
                if (t != null) {
                    _type = t;
                    TextView typeField = findViewById(R.id.type);
                    typeField.setText(_type.name);
                }
            }
            else if (requestCode == 900) //select template
            {
                Template t = data.getParcelableExtra(TEMPLATE);
                if (t != null) {
                    // A template chosen from the options menu replaces every label, empty ones
                    // included, unlike the picker and the default template, which keep labels
                    // where the template has none. Label views are updated only for rows already
                    // built.
                    for (int i = 0; i < t.values.length; i++) {
                        _labels[i] = t.values[i];
                        if (_labelArray[i] != null) {
                            _labelArray[i].setText(t.values[i]);
                        }
                    }
                    _iconID = t.iconId;
                    _iconField.setImageResource(getResId("icon" + t.iconId));
                }
            }
            else {
                // Reached for request codes 0–9, the row edited through editValue; the mask bit is
                // written before the row is redrawn, so the display follows the new setting.
                if (b.getString(MASK).equals("yes")) setMasked(true, requestCode);
                else setMasked(false, requestCode);

                _labels[requestCode] = b.getString(LABEL);
                _values[requestCode] = b.getString(VALUE);

                // Clearing the hint turns the tap row into a real row, so its next tap shows the
                // popup instead of the editor.
                _valueArray[requestCode].setHint("");
                _labelArray[requestCode].setText(b.getString(LABEL));

                if (isMasked(requestCode)) _valueArray[requestCode].setText("* * * * * * *");
                else  _valueArray[requestCode].setText(b.getString(VALUE));

                // a row still showing the "tap" hint means no new empty row is needed
                boolean hasTapRow = false;
                // Scans from the last index down for any built row whose value view still has a
                // hint.
                for (int k = 9; k >= 0; k--) {
                    TextView v = _valueArray[k];
                    if (v != null && v.getHint().length() != 0) {
                        hasTapRow = true;
                        break;
                    }
                }

                if (!hasTapRow) {
                    // n becomes the highest built row index; a new tap row goes just after it
                    // unless all ten rows exist. Example: rows 0–4 built and row 4 just filled
                    // gives n = 4, so row 5 is added as the new tap row.
                    int n = 9;
                    for (int i = 9; i >= 0; i--) {
                        if (_valueArray[i] != null || _labelArray[i] != null) {
                            n = i;
                            break;
                        }
                    }
                    if (n < 9) {
                        addRow(n + 1, getResources().getString(R.string.tap_title));
                    }
                }
            }
            // Every accepted result is stored immediately, so leaving the screen needs no separate
            // save.
            saveItem();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds only the template and delete items; the up arrow is handled in the same
        // onOptionsItemSelected.
        menu.add(Menu.NONE, TEMPLATE_ID, Menu.NONE, getResources().getString(R.string.template)).setIcon(android.R.drawable.ic_menu_manage);
        menu.add(Menu.NONE, DELETE_ID, Menu.NONE, getResources().getString(R.string.delete)).setIcon(android.R.drawable.ic_menu_delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back leaves without saving, since every change was stored as it was made; the caller
        // gets the refresh flag and, when the entry exists, its uid.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //Save Item
            Intent intent = new Intent();
            intent.putExtra("refresh", _needRefresh ? "yes" : "no");
            if (_itemID != null) {
                intent.putExtra("uid", _itemID.toHexString());
            }
            DetailActivity.this.setResult(RESULT_OK, intent);
            DetailActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Stores the current screen state: an entry without an id is added under a new unique id,
     * otherwise the stored entry is replaced while keeping its creation time. Both branches set
     * _needRefresh, start the optional backup and broadcast the uid locally. Errors are shown as a
     * message, not thrown to the caller.
     */
    void saveItem() {
        try {
            if (_itemID == null) {
                _itemID = Utils.getUniqueID();
                // Times are seconds since the epoch; a new entry gets the same second for modified
                // and created.
                Item item = new Item(_itemID, _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis() / 1000, System.currentTimeMillis() / 1000);
                DataController.getInstance().addItem(item);
                _needRefresh = true;
            } else {
                // Only the modified time is taken from the clock; _createdTime keeps the value
                // read at load.
                Item item = new Item(_itemID, _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis() / 1000, _createdTime);
                DataController.getInstance().updateItem(item);
                _needRefresh = true;
            }

            //----autobackup
            autoBackup();

           //notify
            Intent intent = new Intent("");
            // Local broadcast carrying the saved entry's uid as hex.
            intent.putExtra("uid",_itemID.toHexString());
            LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);


        } catch (Exception e) {
            showMessage("Save item error: " + e.getMessage());
        }

    }

    /**
     * Runs only when the "AutoBackup" option is exactly "1". The whole data set is written as sync
     * XML on a new thread, so saving does not wait for the file, and failures are only logged.
     * Exceptions from reading the option reach the caller.
     */
    void autoBackup() throws Exception{
        //---------read settings------------------------
        String autoBackup = DataController.getInstance().getOption("AutoBackup");
        if(autoBackup != null && autoBackup.equals("1")) {

            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String dateString = sdf.format(new Date());
                        try {
                            // The file name holds the day in yyyy-MM-dd form and is opened with
                            // append false, so later saves on the same day replace that day's
                            // file.
                            FileOutputStream os = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DataVaultAutoBackup" + dateString + ".dvx", false);
                            OutputStreamWriter w = new OutputStreamWriter(os);
                            w.write(DataController.getInstance().toSyncXml());
                            w.flush();
                            os.close();
                        } catch (Exception ex) {
                            Log.d("DetailActivity", "" + ex);
                        }
                    }
                }
            });
            t.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // Stores the entry and closes; the caller must refresh when the entry is new or
                // its type differs from the one it had at load.
                case SAVE_ID: {
                    boolean needsBack = false;
                    if (_itemID == null) {
                        Item savedItem = new Item(Utils.getUniqueID(), _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis() / 1000, System.currentTimeMillis() / 1000);
                        DataController.getInstance().addItem(savedItem);
                        needsBack = true;
                    } else {
                        Item savedItem = new Item(_itemID, _itemNameField.getText().toString(), _type.id, _values, _labels, _iconID, _memoField.getText().toString(), 0, _mask, System.currentTimeMillis() / 1000, _createdTime);
                        DataController.getInstance().updateItem(savedItem);
                        needsBack = !_type.id.equals(_originalTypeID);
                    }

                    //Save Item
                    Intent intent = new Intent();
                    intent.putExtra("refresh", needsBack ? "yes" : "no");
                    intent.putExtra("uid", _itemID.toHexString());
                    DetailActivity.this.setResult(RESULT_OK, intent);
                    DetailActivity.this.finish();
                }
                break;
                case EMAIL_ID: {
                    Toast.makeText(getApplicationContext(), "Not implemented yet!", Toast.LENGTH_LONG).show();
                }
                break;
                // Menu delete asks for confirmation and then removes the entry with the same
                // deleteItem call as the toolbar button.
                case DELETE_ID: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.delete_warning));
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                DataController.getInstance().deleteItem(_itemID, true);
                                Intent intent = new Intent();
                                intent.putExtra("refresh", "yes");
                                DetailActivity.this.setResult(RESULT_OK, intent);
                                DetailActivity.this.finish();
                            } catch (Exception e) {
                                showMessage(e.getMessage());
                            }
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
                break;
                // Opens the template manager in mode "2"; its answer arrives as request 900, which
                // replaces all labels.
                case TEMPLATE_ID: {
                    Intent intent = new Intent();
                    intent.putExtra("mode", "2");
                    intent.putExtra("type", "1");
                    intent.setClass(this, ManageActivity.class);
                    startActivityForResult(intent, 900);
                    break;
                }
                case EDIT_ID: {
                    _addButton.setVisibility(View.VISIBLE);
                }
                break;

                // The up arrow leaves exactly like the back key.
                case android.R.id.home:
                    Intent intent = new Intent();
                    intent.putExtra("refresh", _needRefresh ? "yes" : "no");
                    if (_itemID != null) {
                        intent.putExtra("uid", _itemID.toHexString());
                    }
                    DetailActivity.this.setResult(RESULT_OK, intent);
                    DetailActivity.this.finish();
                break;
            }
        } catch (Exception e) {
            showMessage(e.getMessage());
        }
        // Returning true marks every menu selection as handled, known ids or not.
        return true;
    }

    /**
     * Tests bit pos of _mask; for example _mask 5 (binary 101) hides rows 0 and 2.
     */
    boolean isMasked(int pos) {
        return (_mask & (1 << pos)) != 0;
    }

    /**
     * Sets or clears a single bit; setMasked(true, 2) on _mask 0 gives 4, and setMasked(false, 0)
     * on 5 gives 4.
     */
    void setMasked(boolean masked, int pos) {
        if (masked) {
            _mask |= (1 << pos);
        } else {
            _mask &= ~(1 << pos);
        }
    }

    /**
     * True only when each of the ten indices has a built row; a row whose label and value views
     * were never created makes it false.
     */
    boolean isAllValuesFilled() {
        for (int i = 0; i < 10; i++) {
            if (_labelArray[i] == null && _valueArray[i] == null) return false;
        }
        return true;
    }

    /**
     * Offers the templates with a zero deleteTime, sorted by display text, with "<No Template>"
     * put first. Choosing that first entry does nothing; any other copies its non-empty labels,
     * sets its icon, saves the entry and rebuilds the whole table.
     */
    void onShowTemplateList() {
        ArrayList<Template> list = DataController.getInstance().getTemplateList();
        final ArrayList<Template> datalist = new ArrayList<Template>();
        for (int i = 0; i < list.size(); i++) {
            Template t = list.get(i);
            if (t.deleteTime == 0) {
                datalist.add(t);
            }
        }
        Collections.sort(datalist, new ComparatorByName());
        Template empty = new Template();
        empty.name = "<No Template>";

        datalist.add(0, empty);
        final int count = datalist.size();
        final String items[] = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = datalist.get(i).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.choose_template));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the "<No Template>" entry and leaves labels, icon and table
                // untouched.
                if (which > 0) {
                    Template t = datalist.get(which);
                    for (int i = 0; i < _labels.length; i++) {
                        if(t.values[i].isEmpty() == false) {
                            _labels[i] = t.values[i];
                        }
                    }
                    _iconID = t.iconId;
                    _iconField.setImageResource(getResId("icon" + t.iconId));
                    // Saved before the table is rebuilt, so the stored entry already carries the
                    // template's labels and icon.
                    saveItem();

                    //Table
                    _table.removeAllViews();
                    int num = 9;
                    for (int i = 9; i >= 0; i--) {
                        if (_labels[i].equals("") && _values[i].equals("")) {
                            num--;
                        } else {
                            break;
                        }
                    }

                    for (int i = 0; i <= num; i++) {
                        addRow(i, "");
                    }
                    //add tap to add row
                    if (num < 9) {
                        addRow(1 + num, getResources().getString(R.string.tap_title));
                    }
                }
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Orders templates by the same toString text the dialog shows, using case-sensitive
     * String.compareTo, so "Zeta" sorts before "alpha".
     */
    public class ComparatorByName implements Comparator<Template> {
        public int compare(Template o1, Template o2) {
            return o1.toString().compareTo(o2.toString());
        }
    }

    /**
     * Switches the application's auto-lock timeout back on; called after the permission dialog has
     * answered.
     */
    void enableTimeOut() {
        DataVaultApp app = (DataVaultApp) getApplication();
        app.enableTimeout();
    }

    /**
     * Switches the auto-lock timeout off so the activity is not locked while the permission dialog
     * covers it.
     */
    void disableTimeOut() {
        DataVaultApp app = (DataVaultApp) getApplication();
        app.disableTimeout();
    }

}
