/*
 * Recovers a stored password from the hint: it shows the saved hint question, uses the typed
 * answer to decrypt the stored HintAnswer, and shows the result. Failed attempts are counted in
 * the HintAtt option against MaxHintAtt. Once the limit is passed, the hint question and answer
 * are erased and the activity closes with RESULT_CANCELED. The count lives in DataController
 * options, so it carries over between visits.
 */
package co.talravio.DataVaultPasswordManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class HintActivity extends MyActivity {
    private EditText _aField;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (DataController.getInstance()==null)
        {
            finish();
            return;
        }
        setContentView(R.layout.hint);
        final TextView qField = findViewById(R.id.q_field);
        _aField= findViewById(R.id.a_field);
        _aField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        qField.setText(DataController.getInstance().getOption("HintQuestion"));
        final Button okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                TextView pField = findViewById(R.id.p_field);
                // Both counts are read fresh on every press, so the stored HintAtt option, not a
                // field, is the running total.
                int attemp=Integer.parseInt(DataController.getInstance().getOption("HintAtt"));
                int maxAttemp=Integer.parseInt(DataController.getInstance().getOption("MaxHintAtt"));
                // Any exception from key derivation or decoding is counted as a wrong answer.
                try
                {
                    String ans=_aField.getText().toString();
                    // In LogMode "1" the answer first derives a key with the stored salt and
                    // iteration count, and decoding uses the stored iv; other modes pass no key or
                    // iv.
                    if (DataController.getInstance().getOption("LogMode").equals("1")){
                        byte[] iv = Base64.decode(DataController.getInstance().getOption("iv"));
                        byte[] salt = Base64.decode(DataController.getInstance().getOption("salt"));
                        int iterationCount=Integer.parseInt(DataController.getInstance().getOption("IterationCount"));
                        //decrypt with AES
                        ans=AES.decode(DataController.getInstance().getOption("HintAnswer"), ans, AES.getKey(ans, salt, iterationCount), iv);
                    }
                    else{
                        ans=AES.decode(DataController.getInstance().getOption("HintAnswer"), ans, null, null);
                    }
                    pField.setText("Your Password: "+ans);
                    // A correct answer resets the failure count.
                    DataController.getInstance().updateOption("HintAtt", "0");
                }
                catch (Exception ex)
                {
                    attemp++;
                    try
                    {
                        // With MaxHintAtt of 3: failures 1 and 2 show the count, failure 3 shows
                        // the last-try warning, and failure 4 erases the hint and closes the
                        // activity.
                        if (attemp<maxAttemp){
                            pField.setText(getResources().getString(R.string.incorrect_answer)+"\n"+getResources().getString(R.string.attempt)+":("+attemp+"/"+maxAttemp+")");
                        }else{
                            if (attemp==maxAttemp){
                                pField.setText(getResources().getString(R.string.last_try));
                            }else{
                                DataController.getInstance().updateOption("HintQuestion", "");
                                DataController.getInstance().updateOption("HintAnswer", "");
                                DataController.getInstance().updateOption("HintAtt", "0");
                                Intent intent = new Intent();
                                setResult(RESULT_CANCELED, intent);
                                // Reset so that the write below stores "0" instead of a count past
                                // the limit.
                                attemp=0;
                                finish();
                            }
                        }
                        DataController.getInstance().updateOption("HintAtt",attemp+"");
                    }
                    catch(Exception e)
                    {
                        showMessage("Error: "+e.getMessage());
                    }
                }
            }
        });
        final Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        _aField.requestFocus();
        showKeyboard(_aField);
    }
}
