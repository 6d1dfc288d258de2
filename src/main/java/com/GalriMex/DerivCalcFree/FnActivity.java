/*
 * Formula editor screen: the user builds the text with on-screen key buttons while the system
 * keyboard is suppressed. Each edit restarts a short delay, after which UpdateFn parses the text
 * with DerivF.ParseFnStr_DrawMTex and shows either a rendered preview or an error. OK is enabled
 * only after a successful parse. The starting text comes from the "strFn" extra, and OK returns
 * the edited text under that same key. One Handler runs both the parse delay and the delete
 * auto-repeat on the main thread.
 */
package com.GalriMex.DerivCalcFree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class FnActivity extends Activity {
    private EditText etFn;
	private TextView tvEror;
	private View btnOk;
	private ViewGroup hvsvFnPreView;		
	
	/**
	 * Last text passed to the parser. UpdateFn does nothing while the text still equals it, and
	 * setting it to null forces a new parse.
	 */
	private String LastStrFn;
	private boolean bErrInStrFn = true;
	
	/**
	 * Milliseconds to wait after the last edit before parsing.
	 */
	private long fnUpdateDelay = 600;
	private Handler hdTimer = new Handler();		
	/**
	 * Milliseconds a press on the delete button must last before repeating starts, then the gap
	 * between repeats.
	 */
	private long firstDelRepeatDelay = 500;
	private long delRepeatInterval = 100;
	
	/**
	 * Deletes the character before the caret, or the selection if there is one. It then reposts
	 * itself every delRepeatInterval until the delete button is released or the touch is cancelled.
	 */
	private Runnable rnForBtnDel = new Runnable(){
		@Override
		public void run(){
			int start = etFn.getSelectionStart();
			int end = etFn.getSelectionEnd();
			// With the caret at 0 and no selection, the else branch replaces an empty range, so
			// nothing is deleted.
			if (start == end && start != 0)
			    etFn.getText().replace(start - 1, start ,"");
			else
			    etFn.getText().replace(Math.min(start, end), Math.max(start, end), "");
						
			// The runnable reposts itself, so only removeCallbacks in touchListener stops the
			// repeat.
			hdTimer.postDelayed(this, delRepeatInterval);
		}
	};
	
	private Runnable rnUpdateDelay = new Runnable(){
		@Override
		public void run(){
			UpdateFn();
		}
	};
	

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fn);        
		
        String strFn = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// getString gives null when the extra is absent; the next line turns that into an
        	// empty string.
        	strFn = extras.getString("strFn");
        	if(strFn == null)
      	          strFn = "";
        }
			
        
        this.etFn = (EditText)findViewById(R.id.et_Fn);        
        etFn.setText(strFn);
        etFn.addTextChangedListener(textWatcher);
        this.tvEror = (TextView)findViewById(R.id.tvError);
        this.btnOk = findViewById(R.id.btnOk);        
        this.hvsvFnPreView = (ViewGroup)findViewById(R.id.vFnPreView);
        
        // TYPE_NULL keeps the soft keyboard hidden, so input arrives through btnKeyboard_OnClick.
        // Selecting all lets the first key press replace the passed-in formula.
        etFn.setInputType(InputType.TYPE_NULL);
        etFn.selectAll();
        
        // The listener returns false, so the touch still reaches the button's other handlers.
        findViewById(R.id.btn_Del).setOnTouchListener(touchListener); 
		
        UpdateFn();

    }
        
    /**
     * Clears the preview and error and disables OK before parsing, so a stale preview never stays
     * next to new text. Empty text leaves the preview blank, shows no error and keeps OK disabled.
     */
    private void UpdateFn(){
		String CurrStrFn =  etFn.getText().toString();		
    	if(!CurrStrFn.equals(LastStrFn)){
    		LastStrFn = CurrStrFn;
    		bErrInStrFn = true;
    		hvsvFnPreView.removeAllViews();
    		tvEror.setVisibility(View.INVISIBLE);
    		btnOk.setEnabled(false);
        	if(CurrStrFn.length()!= 0){
        		RetObj FnObj = DerivF.ParseFnStr_DrawMTex(CurrStrFn, hvsvFnPreView, this);
        		if(FnObj.Obj1 != null){
        			tvEror.setVisibility(View.VISIBLE);
        			tvEror.setText((String)FnObj.Obj1);        			
        		}else{
        			btnOk.setEnabled(true);
        		}        			
        	}
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_fn, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {       
        case R.id.menu_help:
            Intent HelpIntent = new Intent(this, HelpActivity.class);            
            startActivity(HelpIntent);
            return true;
        case R.id.menu_email:            
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@devteam.example"});
            // The subject string is formatted with MApp.strVer.
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject, MApp.strVer));
            email.putExtra(Intent.EXTRA_TEXT, "");
            email.putExtra(Intent.EXTRA_CC, "");
            email.putExtra(Intent.EXTRA_BCC, "");
            // Without any app able to handle the send, the chooser throws and a toast is shown
            // instead.
            try {
                startActivity(Intent.createChooser(email, getResources().getString(R.string.email_ChooserTitle)));
            } catch (ActivityNotFoundException ex) {
                 ShowToast(R.string.strNoEmailClients);
            }
            return true;
        case R.id.menu_about:
            Intent AboutIntent = new Intent(this, AboutActivity.class);            
            startActivity(AboutIntent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void ShowToast(String strText){		
		Toast toast = Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.NO_GRAVITY, 0, 0);
		toast.show();
	}
	
	private void ShowToast(int StrResID){
		ShowToast(getResources().getString(StrResID));		
	}
	
	
	// auto-repeat deletion while the delete button is held down
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// A quick tap is released before the first delay runs out, and ACTION_UP removes
            	// the pending callback before it fires.
            	hdTimer.postDelayed(rnForBtnDel, firstDelRepeatDelay);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	hdTimer.removeCallbacks(rnForBtnDel);
                break;
            }
            return false;
        }
    };
     
    private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Removing before posting restarts the wait on every edit, so parsing runs only once
			// typing pauses for fnUpdateDelay.
			hdTimer.removeCallbacks(rnUpdateDelay);
			hdTimer.postDelayed(rnUpdateDelay, fnUpdateDelay);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

     };
     
    /**
     * The pressed button's tag is the text to insert, or "_DEL_" to delete. OK is disabled at once
     * because the preview is stale until the delayed parse runs.
     */
    public void btnKeyboard_OnClick(View view){
    	btnOk.setEnabled(false);
    	int start = etFn.getSelectionStart();
    	int end = etFn.getSelectionEnd();
    	String BtnTag = (String)view.getTag();
    	if(BtnTag.equals("_DEL_")){
        	if (start == end && start != 0)
        		etFn.getText().replace(start - 1, start, "");
        	else
        		etFn.getText().replace(Math.min(start, end), Math.max(start, end), "");        	
        	// Nothing was deleted, so no update follows: parse the text again to set OK.
        	if (start == end && start == 0) {
        		LastStrFn = null;
        		UpdateFn();
        	}
    	}else {
    		// Replaces any selection with the tag and puts the caret after it.
    		etFn.getText().replace(Math.min(start, end), Math.max(start, end), BtnTag);
    		etFn.setSelection(Math.min(start, end) + BtnTag.length());
    		if(BtnTag.length() >= 2){
    			Character cLast = BtnTag.charAt(BtnTag.length() - 1);
    			Character cPreLast = BtnTag.charAt(BtnTag.length() - 2);
    			// A tag ending in "()" leaves the caret between the brackets. A tag ending in "]("
    			// moves it back two, in front of "]", so the next key goes inside the square
    			// brackets.
    			if(cPreLast == '(' && cLast == ')' && etFn.getSelectionEnd() > 0)
    				etFn.setSelection(etFn.getSelectionEnd() - 1);
    			if(cPreLast == ']' && cLast == '(' && etFn.getSelectionEnd() > 0)
    				etFn.setSelection(etFn.getSelectionEnd() - 2);
    		}
    	}    	
    }
    
    /**
     * Shows the three function key rows and hides both digit rows; btnKeyboard_123_OnClick does
     * the reverse.
     */
    public void btnKeyboard_Fn_OnClick(View view){
    	this.findViewById(R.id.ll_123_1).setVisibility(View.GONE);
    	this.findViewById(R.id.ll_123_2).setVisibility(View.GONE);
    	this.findViewById(R.id.ll_Fn_1).setVisibility(View.VISIBLE);
    	this.findViewById(R.id.ll_Fn_2).setVisibility(View.VISIBLE);
    	this.findViewById(R.id.ll_Fn_3).setVisibility(View.VISIBLE);
    }
    
    public void btnKeyboard_123_OnClick(View view){
    	this.findViewById(R.id.ll_123_1).setVisibility(View.VISIBLE);
    	this.findViewById(R.id.ll_123_2).setVisibility(View.VISIBLE);
    	this.findViewById(R.id.ll_Fn_1).setVisibility(View.GONE);
    	this.findViewById(R.id.ll_Fn_2).setVisibility(View.GONE);
    	this.findViewById(R.id.ll_Fn_3).setVisibility(View.GONE);
    	
    }
    
    /**
     * Returns the raw edited text, not the prepared form, so the caller parses it again.
     */
    public void btnOk_OnClick(View view){
		Intent output = new Intent();
		output.putExtra("strFn", etFn.getText().toString());
		setResult(RESULT_OK, output);
		finish();
    }
    
    /**
     * Sends no result data.
     */
    public void btnCancel_OnClick(View view){
    	setResult(RESULT_CANCELED,null);
    	finish();
    }
    
}
