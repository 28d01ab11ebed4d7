/*
 * Keeps a user-edited list of folder paths, shows it with buttons, and hands it to other
 * activities. Paths arrive from AndroidFileBrowser (request code 0) as one semicolon-separated
 * string. They are merged into the list without duplicates, and the whole list is saved to the
 * MyPrefsFile preferences as one comma-joined string that onCreate splits back on the next start.
 * A tap on a row offers to remove it, a long press offers to start Diapo with only that path, and
 * the Diaporama button or Launch menu item starts Diapo with every path. The ROTATE flag is read
 * from the same preferences into a static field that isRotate exposes, and showToast is a static
 * helper that cancels its previous toast before showing a new one.
 */
package net.selvania.imView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main extends Activity {

	/**
	 * Backing list of the adapter: every change to it must be followed by
	 * arrayAdapter.notifyDataSetChanged() for the rows to update, and row positions from the list
	 * view index directly into it.
	 */
	List<String> paths = new ArrayList<String>();
	private ArrayAdapter<String> arrayAdapter;

	/**
	 * Preference keys shared with Preferences, which writes these values into the MyPrefsFile
	 * store read here.
	 */
	public static final String RANDOM = "RANDOM";
	public static final String ROTATE = "ROTATE";
	public static final String TRANSITION_TIME = "TRANSITION_TIME";
	/**
	 * Static so isRotate() can be read without an instance; refreshed from preferences in onCreate
	 * and after each browser result, with true as the default.
	 */
	private static boolean isRotate;
    private Handler mHandler = new Handler();
    /**
     * Name of the private preferences file holding the saved paths and the settings copied in by
     * Preferences.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Key under which the comma-joined path list is stored.
     */
    public static final String PATHS_NAME = "PATH";

	// Result of the file browser
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
            // Only request code 0 (AndroidFileBrowser, started by showBrowse) is handled; results
            // from Diapo (code 1) fall through with no effect.
            switch (requestCode) {   // requestCode help us to identify the
                                     // request
            case 0: {
                    if (resultCode != Activity.RESULT_CANCELED) {
                    // The browser returns its selection as one string under the R.string.File key,
                    // with paths separated by ';'.
                    String value=data.getExtras().getString( 
                            getString(R.string.File)); 
                    
                    // Example: "/a;;/b;" splits into "/a", "", "/b"; split drops the trailing
                    // empty piece, and the empty one in the middle is skipped below.
                    String[] paths2 =value.split(";");
                    
                    for(String s:paths2) {
	                    // Duplicates and empty paths are skipped, so existing entries keep their order and only
	                    // new paths are appended.
	                    if(s.length() > 0 && !paths.contains(s)) {
		                    paths.add(s);
	                    }
                    }
                    
                    arrayAdapter.notifyDataSetChanged();
                    
                    // Save option for next path
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    
                    // Joined with ',' rather than the browser's ';', because onCreate splits the
                    // saved value on ','. Example: ["/a", "/b"] is stored as "/a,/b".
                    StringBuilder sb=new StringBuilder();
                    
                    for(String s:paths) {
						if (sb.length() > 0) {
						    sb.append(',');
						}
                    	sb.append(s);
                    }
                    
                    SharedPreferences.Editor editor=settings.edit();
                    editor.putString(PATHS_NAME, sb.toString());
                    // The list is written to preferences only here, after each browser result.
                    editor.commit();
                    
                    isRotate = settings.getBoolean(ROTATE, true);
                } 
                else { 
                        Log.i("Browse","Cancel");
                } 
                break; 
        }
        }
    } 

    @Override
    public void onCreate(Bundle savedInstanceState) 
    { 

            super.onCreate(savedInstanceState); 
            
            // Restore preferences
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            
            // Reads back the comma-joined list saved in onActivityResult; with no saved value the
            // default "" is used.
            String s=settings.getString(PATHS_NAME, "");
            String[] dirs=s.split(",");
            // An empty list is saved as "", which splits into one empty path.
            if (s.length() > 0)
                paths.addAll(Arrays.asList(dirs));
       
            // init
            isRotate = settings.getBoolean(ROTATE, true);
            
            // prepare components
            final ListView l1=new ListView(this);
            l1.setLongClickable(false);
        l1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    
            // A long press asks whether to start Diapo with just this row's path, passed as a
            // one-element array under the same R.string.File key that launchDiapo uses; returning
            // true consumes the press so the tap handler does not also run.
            public boolean onItemLongClick(AdapterView< ? > parent, View view, final int position,
                            long rowId) {
                      AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                      builder.setMessage("Diapo this"+paths.get(position))
                             .setCancelable(false)
                             .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                     Intent myIntent = new Intent(Main.this,Diapo.class);
                                     // Put extra on
                            	     myIntent.putExtra( 
                                             getString(R.string.File), new String[]{paths.get(position)}); 
                                     
                         	         // Request code 1 is not handled in onActivityResult, so
                         	         // nothing in this activity changes when Diapo returns.
                         	         startActivityForResult(myIntent,1);
                                 }
                             })
                             .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int id) {
                                      dialog.cancel();
                                 }
                             });
                      AlertDialog alert = builder.create();
                      alert.show();
                      return true;
                    }
    
            });
            
            
            l1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // A tap asks before removing the row; position is captured when the dialog
                    // opens and used when Yes is pressed, and setCancelable(false) means the
                    // dialog closes only through Yes or No.
                    public void onItemClick(AdapterView< ? > parent,View cur,final int position,long id) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                        builder.setMessage("Remove "+paths.get(position))
                               .setCancelable(false)
                               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                        paths.remove(position);
                                        arrayAdapter.notifyDataSetChanged();
                                   }
                               })
                               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                   }
                               });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
            });
            
            // The adapter works on paths itself, which is why changing the list and calling
            // notifyDataSetChanged is enough to refresh the rows.
            arrayAdapter = new ArrayAdapter< String >(this, R.layout.path_row, paths);

            l1.setAdapter(arrayAdapter);

            LinearLayout lay =new LinearLayout(this);
            lay.setOrientation(LinearLayout.VERTICAL);
            
            TextView t1=new TextView(this);
            t1.setText("Paths:");
            
            // setFillViewport(true) stretches the list to at least the scroll view's height, so
            // the area stays filled even with few rows.
            ScrollView sv=new ScrollView(this);
            sv.addView(l1);
            sv.setFillViewport(true);
            
            Button b0=new Button(this);
            b0.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_add, 0, 0, 0);
            b0.setText("Add");
            b0.setOnClickListener(new View.OnClickListener() {
    
                    public void onClick(View v) {
                            showBrowse();
                    }
    
            });
    
            Button b1=new Button(this);
            b1.setText("Clear All");
            b1.setOnClickListener(new View.OnClickListener() {
    
                    public void onClick(View v) {
                            clearBrowse();
                    }
    
            });
            
            b1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_close_clear_cancel, 0, 0, 0);
            
            Button b2=new Button(this);
            b2.setText("Diaporama");
            
            b2.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                            launchDiapo();
                    }

            });
            
            b2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_gallery, 0, 0, 0);

            
            // getTextSize returns pixels, so the new size is set in pixels too.
            t1.setTextSize(TypedValue.COMPLEX_UNIT_PX, t1.getTextSize()*1.9f);
            
            LinearLayout sub2=new LinearLayout(this);
            sub2.setOrientation(LinearLayout.VERTICAL);
            sub2.addView(t1);
            // Weight 1 lets the scroll view take all the panel height left under the title.
            sub2.addView(sv,new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    1.0f));

            sub2.setBackgroundDrawable(getResources().getDrawable(R.drawable.blackbox2));

            LinearLayout sub=new LinearLayout(this);
            sub.setOrientation(LinearLayout.HORIZONTAL);
            // Add and Clear All get equal weights, so they split the row evenly.
            sub.addView(b0,new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    1.0f));
            
            sub.addView(b1,new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    1.0f));
            
            LinearLayout sub3=new LinearLayout(this);
            sub3.setOrientation(LinearLayout.VERTICAL);
               
            // The Add/Clear row sits at its natural height above the full-width Diaporama button.
            sub3.addView(sub,new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    0.f));
            sub3.addView(b2);
            sub3.setBackgroundDrawable(getResources().getDrawable(R.drawable.blackbox2));
           
            // The list panel has weight 1 and the button panel weight 0, so the buttons keep their
            // natural height at the bottom and the list gets the rest.
            lay.addView(sub2,new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    1.0f));
            lay.addView(sub3,new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 
                    0.0f));
            
            setContentView(lay);

    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Passes every current path, in list order, as a String array under R.string.File; with an
	 * empty list Diapo gets a zero-length array.
	 */
	private void launchDiapo() {
		Intent myIntent = new Intent(Main.this, Diapo.class);
		// Put extra on

		myIntent.putExtra(getString(R.string.File), paths
				.toArray(new String[paths.size()]));

		startActivityForResult(myIntent, 1);
	}

	/**
	 * Sends the current paths along with the request; the reply arrives in onActivityResult under
	 * request code 0.
	 */
	private void showBrowse() {
		Intent myIntent = new Intent(Main.this, AndroidFileBrowser.class);
		// Put extra on

		myIntent.putExtra(getString(R.string.File), paths
				.toArray(new String[paths.size()]));

		
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Changes only the in-memory list; the saved string keeps the old paths until the next browser
	 * result rewrites it.
	 */
	private void clearBrowse() {
		paths.clear();
		arrayAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLowMemory() {
		// Closes the activity whenever the system reports low memory.
		finish();
	}

	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public Handler getHandler() {
		return mHandler;
	}

	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
             // onOptionsItemSelected matches these exact titles, so a renamed item must be renamed
             // there too.
             menu.add("Preferences").setIcon(R.drawable.ic_menu_preferences);
             menu.add("Launch").setIcon(R.drawable.ic_menu_view);
             menu.add("Exit").setIcon(R.drawable.ic_menu_close_clear_cancel);
             return super.onCreateOptionsMenu(menu);
     }

    @Override
     public boolean onOptionsItemSelected(MenuItem item)
     {
     // Items are told apart by title, since they were added without ids.
     if ("Exit".equals(item.getTitle()))
     {
             Log.i("Choose","1");
             finish();

             return true;
     }
     else if ("Launch".equals(item.getTitle()))
     {
             Log.i("Choose","2");
             launchDiapo();
             return true;
     }
     else if ("Preferences".equals(item.getTitle()))
     {
             Log.i("Choose","3");
             // Preferences writes its settings into MyPrefsFile; this activity picks up ROTATE
             // only on its next onCreate or browser result.
             Intent settingsActivity = new Intent(getBaseContext(),
                             Preferences.class);
             startActivity(settingsActivity);
             return true;
     }
     else
             return super.onOptionsItemSelected(item);
     }

    static Toast previousToast;
    /**
     * Builds a toast with an icon and text side by side; cancelling the one kept in the static
     * previousToast first means a quick series of calls shows only the latest message instead of
     * queuing them.
     */
    public static void showToast(int image_ressource,String message,Context c) {
                    if(previousToast!=null) {
                            previousToast.cancel();
                    }

            LinearLayout l=null;
        
            
                    l=new LinearLayout(c);
                    l.setOrientation(LinearLayout.HORIZONTAL);

                    l.setBackgroundResource(R.drawable.blackbox2);

                    ImageView i=new ImageView(c);
                    i.setImageResource(image_ressource);
                    i.setPadding(0, 0, 5, 0);

                    TextView t=new TextView(c);
                    t.setText(message);
                    // Scales the default text size by 1.2, e.g. 20px becomes 24px.
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize()*1.2f);
            
                    l.addView(i, new LinearLayout.LayoutParams(
                    		LinearLayout.LayoutParams.WRAP_CONTENT,
            	            LinearLayout.LayoutParams.WRAP_CONTENT,
            	            1.0f));
                    l.addView(t, new LinearLayout.LayoutParams(
                    		LinearLayout.LayoutParams.WRAP_CONTENT,
            	            LinearLayout.LayoutParams.WRAP_CONTENT,
            	            1.0f));

                    Toast toast=new Toast(c.getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(l);
                    toast.show();
                    // Remembered so the next call can cancel it.
                    previousToast=toast;
    }

	/**
	 * Last ROTATE value loaded by any Main instance; false until one has run onCreate.
	 */
	public static boolean isRotate() {
		return isRotate;
	}



}
