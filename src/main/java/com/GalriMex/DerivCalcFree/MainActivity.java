/*
 * Main screen that keeps one function string, saves it in shared preferences, and draws it with
 * its derivative steps. The string comes back from FnActivity, which is started by tapping the
 * function area, and is stored under "strFn" on each accepted result and again in onStop.
 * DrawStrFn parses the string into cFn and adds a clickable placeholder view. Calc_OutPutDeriv
 * needs that cFn: it derives and simplifies it repeatedly and lays the resulting rows into the
 * solution scroll view.
 */
package com.GalriMex.DerivCalcFree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.GalriMex.CustomViews.HVScrollView;
import com.GalriMex.CustomViews.ImgMath;
import com.GalriMex.DerivCalcFree.Formula.CFn;
import com.GalriMex.DerivCalcFree.Formula.Consts;
import com.GalriMex.DerivCalcFree.Formula.MTex;
import com.GalriMex.DerivCalcFree.Formula.Size;
import com.GalriMex.DerivCalcFree.FracNum.MathCore;

import java.util.ArrayList;

public class MainActivity extends Activity {

	public static final String PREFS_NAME = "DerivCalc_PrefsFile";
	
	/**
	 * Scroll container for the solution rows; OutPutArrMTex places its children at absolute
	 * positions, and Calc_OutPutDeriv clears it first.
	 */
	private HVScrollView vgSolOutput;
	
	/**
	 * Current function text; null or empty means nothing to draw, and it is the value written to
	 * and read from preferences.
	 */
	private String strFn;
	/**
	 * Parsed function set by DrawStrFn; it is null when the last parse filled Obj1, and
	 * Calc_OutPutDeriv then does nothing.
	 */
	private CFn cFn;

	private HVScrollView vgFn;
	private ViewGroup vgFnParent;
	private View tvFnHint;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		vgSolOutput=(HVScrollView)findViewById(R.id.vSolOutput);
		
		vgFn=(HVScrollView)findViewById(R.id.vFn);
		vgFnParent=(ViewGroup)findViewById(R.id.vFnParent);
		tvFnHint=findViewById(R.id.tvFnHint);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Restores the last function, or null on first run; drawing waits until onResume.
		strFn = settings.getString("strFn", null);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The update runs on each resume, so a string restored in onCreate or returned from
		// FnActivity is shown again.
		if (strFn!=null && strFn.length()!=0) vgSolOutput.NeedFn_Sol_Update(this, strFn);
	}
	
	@Override
	protected void onStop(){
	   super.onStop();

	  // We need an Editor object to make preference changes.
	  SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	  SharedPreferences.Editor editor = settings.edit();
	  // Saving in onStop keeps the string even if the activity is later destroyed; commit writes
	  // synchronously.
	  editor.putString("strFn", strFn);
	  // Commit the edits!
	  editor.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only items not matched below fall through to the superclass, whose result is returned.
		boolean bRet=true;
		switch (item.getItemId()){
		case R.id.menu_about:
			Intent i=new Intent(this,AboutActivity.class);
			startActivity(i);
			break;
		case R.id.menu_email:
			Intent email = new Intent(android.content.Intent.ACTION_SEND);  
			 email.setType("message/rfc822");  
			 email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mailbox.example"});  
			 // The subject resource is formatted with the version name read in MApp, which is
			 // empty if the lookup failed.
			 email.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject,MApp.strVer));  
			 email.putExtra(android.content.Intent.EXTRA_TEXT, "");  
			 email.putExtra(android.content.Intent.EXTRA_CC, "");  
			 email.putExtra(android.content.Intent.EXTRA_BCC, "");  
			 try {  
				 startActivity(Intent.createChooser(email, getResources().getString(R.string.email_ChooserTitle)));  
			 } catch (ActivityNotFoundException ex) {  
			     // When no app can handle the send intent, a short toast is shown instead of the
			     // chooser.
			     ShowToast(R.string.strNoEmailClients);  
			 }
			break;
		default:
			bRet=super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}
	
	private void ShowToast(String strText){
		Toast toast = Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.NO_GRAVITY, 0, 0);
		toast.show();
	}
	private void ShowToast(int StrResID){
		ShowToast(getResources().getString(StrResID));
	}
	
	/**
	 * Shared by each placeholder view that DrawStrFn adds, so tapping the drawn function opens the
	 * editor.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener() {
        public void onClick(View v) {
        	vFn_OnClick(v);
        }
    };
    public void vFn_OnClick(View v) {
    	Intent i=new Intent(this,FnActivity.class);
    	// The current string is passed only when it is non-empty; otherwise the editor opens
    	// without one.
    	if (strFn!=null && !strFn.equals("")) i.putExtra("strFn", strFn);
    	startActivityForResult(i,FN_REQUEST);
    }
    
	static final int FN_REQUEST=0;
    @Override
    protected 
    void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A return without an intent is ignored, whatever the request or result code.
    	if (data==null) return;
         
         switch(requestCode){
         case FN_REQUEST:
        	 if (resultCode==RESULT_OK){
        		 // The returned string replaces the current one and is committed right away rather
        		 // than waiting for onStop.
        		 strFn=data.getStringExtra("strFn");
        		 SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
         		 SharedPreferences.Editor editor = settings.edit();
         		 editor.putString("strFn", strFn);
         		 editor.commit();
        	 }
         	break;
         default:
         	break;
         }
         
    }
    
    public void DrawStrFn(String strFn){
		if (strFn==null || strFn.length()==0) return;
		// Parsing and drawing are delegated; the returned holder has Obj1 set on one path, or
		// otherwise carries the function in Obj2 and its formula in Obj3.
		RetObj FnObj= DerivF.ParseFnStr_DrawMTex(strFn,vgFn,MainActivity.this);
		
		// When Obj1 is set, the function area is emptied, the hint is shown, and cFn is cleared so
		// no derivative is computed.
		if (FnObj.Obj1!=null){
			vgFn.removeAllViews();
			tvFnHint.setVisibility(View.VISIBLE);
			cFn=null;
		}else{
			tvFnHint.setVisibility(View.INVISIBLE);
			cFn=(CFn)FnObj.Obj2;
			
			// Inner width available for the function: the parent's width minus both containers'
			// horizontal padding.
			int VisibleW=((vgFnParent.getWidth()-vgFnParent.getPaddingLeft()-vgFnParent.getPaddingRight()
					-vgFn.getPaddingLeft()-vgFn.getPaddingRight()));
			
			MTex mex=(MTex)FnObj.Obj3;
			Size size=mex.getSize(MathCore.iFontSize);
			View childview=new View(this);
			childview.setOnClickListener(clickListener);
			// The placeholder is at least as wide as the visible area, so taps anywhere across it
			// reach clickListener; its height matches the formula.
			childview.setLayoutParams(new AbsoluteLayout.LayoutParams(
					Math.max((int)size.Width,VisibleW),
					(int)size.Height,
					0,0
					));
			vgFn.addView(childview);
		}
		
	}

    public void Calc_OutPutDeriv(){
		if (cFn==null) return;

		// Each entry is one displayed row: the first comes from SetDerivative, then one is added
		// per step that changed the function.
		ArrayList<MTex> arrMTex=new ArrayList<MTex>();
		
		vgSolOutput.removeAllViews();

		cFn.SetDerivative();
		MTex CurrMTex =cFn.GetMTex();
		arrMTex.add(CurrMTex);
		
		int SizeArrMTex;
		// Each pass copies cFn, takes a derivative step and simplifies, and adds a row only if the
		// result differs from the copy. The loop ends on the first pass that adds nothing: rows A
		// and B followed by a pass equal to B stops with two rows.
		do{
			 SizeArrMTex=arrMTex.size();
	         CFn PreCFn=cFn.Dubl();
	         cFn.GetDerivative();
	         cFn.Simplify();
	         CurrMTex =cFn.GetMTex();
	         
	         if (!cFn.Eq(PreCFn)) arrMTex.add(CurrMTex);
			} while (SizeArrMTex!=arrMTex.size());
		
		// Order matters: Add_Fn prefixes the first row with "f '(x) =", then AddEq appends '=' to
		// every row but the last, so the first row reads f '(x) = A =.
		Add_Fn(arrMTex);
		AddEq(arrMTex);
		
		// With three or more rows, only the first row, an ellipsis row and the last row are shown,
		// followed by a tappable message; five rows show row 1, "...", row 5.
		if (arrMTex.size()>=3){
			ArrayList<MTex> arrSolMini=new ArrayList<MTex>();
			arrSolMini.add(arrMTex.get(0));
			arrSolMini.add(new MTex(MTex.FT_StCh, "...",null));
			arrSolMini.add(arrMTex.get(arrMTex.size()-1));

			TextView tvMess=new TextView(this);
			tvMess.setText(getString(R.string.strSolMess));
			tvMess.setTextAppearance(this, android.R.style.TextAppearance);
			tvMess.setTextColor(MathCore.iFontClrBlack);
			tvMess.setOnClickListener(cl_SolMess);
			tvMess.setPadding(0, 15, 0, 15);

			OutPutArrMTex(arrSolMini,tvMess);
		}else OutPutArrMTex(arrMTex,null);
		
	}
    /**
     * Rewrites the first row as a line that starts with "f '(x)" and '='; a null or empty list is
     * left unchanged.
     */
    public void Add_Fn(ArrayList<MTex> arrMTex){
		if (arrMTex==null || arrMTex.size()==0 ) return;
			ArrayList<Object> al=new ArrayList<Object>();
			al.add("f '(x)");
			al.add('=');
			MTex mTexElem=arrMTex.get(0);
			// The MF1 content of an FT_LINE element is spliced into the new list instead of
			// nested.
			if (mTexElem.type==MTex.FT_LINE) {
				if (!(mTexElem.MF1 instanceof ArrayList<?>)) al.add(mTexElem.MF1);
				else al.addAll((ArrayList<?>)mTexElem.MF1);
			}else al.add(mTexElem);
			arrMTex.set(0, new MTex(MTex.FT_LINE,al,null));
	}
    /**
     * Appends '=' to every row except the last; a list with one row or none is untouched because
     * the loop stops at size minus one.
     */
    public void AddEq(ArrayList<MTex> arrMTex){
		for (int i=0;i<arrMTex.size()-1;i++){
			MTex mTexElem=arrMTex.get(i);
			ArrayList<Object> al;
			// When a line's MF1 is already a list, that list itself is reused, so '=' is appended
			// to the row's own MF1; otherwise a new list wraps the element.
			if (mTexElem.type==MTex.FT_LINE) {
				if (!(mTexElem.MF1 instanceof ArrayList<?>)) {
					al=new ArrayList<Object>();
					al.add(mTexElem.MF1);
				} else al=(ArrayList<Object>)mTexElem.MF1;
			}else {
				al=new ArrayList<Object>();
				al.add(mTexElem);
			}
			al.add('=');
			arrMTex.set(i, new MTex(MTex.FT_LINE,al,null));
		}
	}
	
	/**
	 * Stacks the rows top to bottom at x 0, then places vMess under the last row if one is given.
	 */
	public void OutPutArrMTex(ArrayList<MTex> arrMTex,View vMess){

		if (arrMTex==null || arrMTex.size()==0 ) return;
		float LineY=0;
	    float LineH=0,LineHUp=0;
		for (int i=0;i<arrMTex.size();i++){
			MTex mex=arrMTex.get(i);
			Size size=mex.getSize(MathCore.iFontSize);
			LineH=Math.max(LineH, size.Height);
			LineHUp=Math.max(LineHUp, size.vCenter);
			
			ImgMath imgMath=new ImgMath(this,mex,MathCore.iFontSize);
			imgMath.setLayoutParams(new AbsoluteLayout.LayoutParams(
				        (int)size.Width,
				        (int)size.Height,0, (int)LineY));
			vgSolOutput.addView(imgMath);
			
			// The next row's top is this row's height plus a gap of GapLine times the font size;
			// LineH is reset, so each row advances only by its own height.
			LineY+=Consts.GapLine*MathCore.iFontSize+LineH;
			LineH=0;
			LineHUp=0;
		}
		
		if (vMess!=null) {
			// The message spans the solution view's inner width and sits just below the gap after
			// the last row.
			vMess.setLayoutParams(new AbsoluteLayout.LayoutParams(
					vgSolOutput.getWidth()-vgSolOutput.getPaddingLeft()-vgSolOutput.getPaddingRight(),
					AbsoluteLayout.LayoutParams.WRAP_CONTENT,
			        0, (int)LineY
			        ));
			vgSolOutput.addView(vMess);
		}
		
	}
	
	/**
	 * Opens the app's store page through the market scheme, falling back to the web page when no
	 * app handles that scheme.
	 */
	private View.OnClickListener cl_SolMess=new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, 
									Uri.parse("market://details?id=com.GalriMex.DerivCalc")));
			} catch(ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, 
									Uri.parse("http://play.google.com/store/apps/details?id=com.GalriMex.DerivCalc")));
			};
		}
	};
	
}
