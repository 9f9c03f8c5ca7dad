/*
 * Shows a user-details form whose fields are chosen by a JSON object stored under
 * "customerRequiredInfo" in SecurePreferences. Each key names a field and its boolean value marks
 * it mandatory. onCreateView reveals the matching fields, fills them from stored user values, adds
 * input masks and loads the avatar in the background. The advance button walks the same keys
 * again, copies the values into an AppUser, checks birthday, CPF and phone, and sends an update
 * through AppUserWebService. A successful update finishes the activity. A failed one shows a
 * toast. getSecurePreferences keeps one cached instance built from the context that onAttach sets.
 */
package br.com.ralvefen.common.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.utils.BitmapLoader;
import br.com.ralvefen.common.utils.CheckNationwideNumber;
import br.com.ralvefen.common.utils.Mask;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WelcomeSlideUserDetailsFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Bundle key written by newInstance and read in onCreate.
     */
    private static final String ARG_POSITION = "position";
    private FragmentActivity mAct;
    private Context mContext;
    /**
     * Application context set in onAttach; it is kept after onDetach, while fragmentActivity is
     * cleared there.
     */
    private Context context;
    private Activity fragmentActivity;
    private Button mAdvanceButton;
    private View mView;
    private int position;
    /**
     * Created lazily by getSecurePreferences and reused after that.
     */
    private SecurePreferences prefs;
    

    public static WelcomeSlideUserDetailsFragment newInstance(int position) {
        WelcomeSlideUserDetailsFragment fragment = new WelcomeSlideUserDetailsFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment was built through newInstance, since otherwise getArguments()
        // returns null here.
        position = getArguments().getInt(ARG_POSITION);
        mContext = getActivity().getApplicationContext();
        mAct = getActivity();

    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.ralvefen_fragment_welcome_slide_user_details, container, false);
		
		
		mAdvanceButton = (Button) mView.findViewById(R.id.ralvefen_user_details_submit_button);
		mAdvanceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	try{
            		AppUser me = new AppUser();
                    // Each JSON key k maps to the view id ralvefen_user_details_<k>_edit_text,
                    // e.g. "phone" becomes ralvefen_user_details_phone_edit_text. Keys with no
                    // matching id resolve to 0 and are skipped.
                    JSONObject params = new JSONObject(getSecurePreferences().getString("customerRequiredInfo"));
                    Iterator<String> i = params.keys();
                    // isOk turns false at any failed check, and fields collects the failed names,
                    // each with a leading space. For example, " CPF Telefone" gives the toast
                    // "Corrija os campos: CPF Telefone".
                    boolean isOk = true;
                    String fields = "";
                    while (i.hasNext()){
                        // Only the key is used here, so each matching field is checked whether or
                        // not its value marks it mandatory.
                        String k = i.next();
                        try{
                        	String resId = "ralvefen_user_details_" + k + "_edit_text";
                        	// getIdentifier returns 0 when no id resource has that name, and the
                        	// test below skips such keys.
                        	int id = mContext.getResources().getIdentifier(resId, "id", mContext.getPackageName());
                        	if (id != 0){
                        		View field = mView.findViewById(id);
                        		switch(id){
                        		case R.id.ralvefen_user_details_gender_edit_text:
                        			Spinner spinner = (Spinner)field;
                        			// A spinner with no selection makes getSelectedItem() null,
                        			// and the exception that follows is caught for this key alone.
                        			me.setGender(spinner.getSelectedItem().toString());
                        			break;
                        		default:
	                        		EditText editText = (EditText)field;
	                        		if (id == R.id.ralvefen_user_details_first_name_edit_text){
	                        			me.setFirstName(editText.getText().toString());
	                        		}
	                        		if (id == R.id.ralvefen_user_details_last_name_edit_text){
	                        			me.setLastName(editText.getText().toString());
	                        		}
	                        		if (id == R.id.ralvefen_user_details_email_edit_text){
	                        			me.setEmail(editText.getText().toString());
	                        		}
	                        		// With lenient parsing off, "15/08/1990" parses while
	                        		// "31/02/1990" throws and flags the birthday.
	                        		if (id == R.id.ralvefen_user_details_birthday_edit_text){
	                        			try{
		                        			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		                        			sdf.setLenient(false);
		                        			me.setBirthday(sdf.parse(editText.getText().toString()));
	                        			} catch (Exception ex) {
	                        				isOk = false;
	                    
	                        				fields += " Nascimento";
	                        				
	                                	}
	                        		}
	                        		if (id == R.id.ralvefen_user_details_document_edit_text){
	                        			// Fourteen is the length of a fully masked CPF such as
	                        			// ###.###.###-##. Only then are the digits unmasked and
	                        			// checked. The masked text is stored even when the check
	                        			// fails.
	                        			if (editText.getText().toString().length() != 14){
	                        				isOk = false;
	                        				fields += " CPF";
	                        			} else{
		                        			String cpf = Mask.unmask(editText.getText().toString());
		                        			boolean documentOk = CheckNationwideNumber.isValidCPF(cpf);
		                        			if (!documentOk){
		                        				isOk = false;
		                        				fields += " CPF";
		                        			}
	                        			}
	                        			me.setNationwideNumber(editText.getText().toString());
	                        		}
	                        		if (id == R.id.ralvefen_user_details_phone_edit_text){
	                        			// The mask "(##)#####-####" yields 14 characters, so an
	                        			// eight-digit number like "(##)####-####" has 13 and is
	                        			// flagged.
	                        			if (editText.getText().toString().length() < 14){
	                        				isOk = false;
	                        				fields += " Telefone";
	                        			}
	                        			me.setPhone(editText.getText().toString());
	                        		}
                        		}
                        	}
                        }catch (Exception ex) {
                        	// An exception here affects only the current key, and the loop goes on
                        	// with the next one.
                        	Log.e(ex.toString(), "Error");
                    	}
                    }
                    
                    if (isOk){
                    	AppUserWebService appUserWebService = new AppUserWebService();
                    	appUserWebService.updateUser(me, new WebServiceResourceCallback<AppUser>() {
							
							@Override
							public void onComplete(AppUser resource, Exception error) {
								// The user left the screen while the update ran.
								if (getActivity() == null)
									return;
								if (error == null) {
									// A successful update finishes with RESULT_CANCELED, the same
									// code the account slide's "not now" button uses.
									getActivity().setResult(Activity.RESULT_CANCELED);
					            	getActivity().finish();
								}
								else{
									try{
										VolleyError e = (VolleyError)error;
										// Status 409 is shown as an existing CPF. Other errors,
										// and errors with no network response, show a general
										// message.
										if (e.networkResponse.statusCode == 409){
											Toast.makeText(getActivity(), "CPF já existente", Toast.LENGTH_LONG).show();
										}
										else
											throw e;
									}catch(Exception ex){
										Toast.makeText(getActivity(), "Não foi possível salvar seus dados", Toast.LENGTH_LONG).show();
									}
									
								}
								
							}
						});
                    }
                    else{
                    	Toast.makeText(getActivity(), "Corrija os campos:"+fields, Toast.LENGTH_LONG).show();
                    }
            	} catch(Exception e){
            		// Reached when the stored JSON can't be parsed, and then nothing is shown to
            		// the user.
            		Log.e(e.toString(), "Error");
            	}
            }
        });
		
		final ImageView avatar = (ImageView) mView.findViewById(R.id.ralvefen_user_details_avatar);
		
		
        // The download runs in the background and the image is set when it ends.
        if (getSecurePreferences().containsKey("avatarUrl")){
        	try{
        		BitmapLoader loader = new BitmapLoader() {
        			@Override
        			protected void onPostExecute(Bitmap bmp) {
        	    		// A null bitmap, meaning the download gave nothing, falls back to the
        	    		// default profile image.
        	    		if (bmp == null)
        	    			avatar.setImageResource(R.drawable.ralvefen_default_profile);
        	    		else
        	    			avatar.setImageBitmap(bmp);
        			}
        		};
        		
	    		// From Honeycomb on, a plain execute() runs AsyncTasks one at a time, so the
	    		// thread pool lets this download run beside other tasks.
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    			loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getSecurePreferences().getString("avatarUrl"));
	    		} else {
	    			loader.execute(getSecurePreferences().getString("avatarUrl"));
	    		}
			}
        	catch(Exception e){
        		// If creating or starting the loader throws, the default image is shown instead.
        		avatar.setImageResource(R.drawable.ralvefen_default_profile);
        	}
        }
        else{
        	avatar.setImageResource(R.drawable.ralvefen_default_profile);
        }
       
	    		
        try {
            // A parse failure here is ignored, and the fields keep the visibility the layout gives
            // them.
            JSONObject params = new JSONObject(getSecurePreferences().getString("customerRequiredInfo"));
            boolean mandatory = false;
            Iterator<String> i = params.keys();
            while (i.hasNext()){
                String k = i.next();
                try{
	                // getBoolean throws on a value that is not a boolean, which skips this key
	                // entirely.
	                mandatory = params.getBoolean(k);
	                String resId = "ralvefen_user_details_" + k + "_edit_text";
	                int id = mContext.getResources().getIdentifier(resId, "id", mContext.getPackageName());
	                if (id != 0){
	                    View field = mView.findViewById(id);
	                    // Only fields named in the JSON are made visible.
	                    field.setVisibility(View.VISIBLE);
	
	                    switch(id){
	                    case R.id.ralvefen_user_details_gender_edit_text:
	                    	Spinner spinner = (Spinner)field;
	                    	
	                        List<String> list = new ArrayList<String>();
	                        list.add("Masculino");
	                        list.add("Feminino");
	                       
	                        // Uses the context set in onAttach, which runs before onCreateView.
	                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
	                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	                        spinner.setAdapter(dataAdapter);
	                    	break;
	                    default:
	
		                    EditText editText = (EditText)field;
		                    if (mandatory)
		                        editText.setHint(editText.getHint() + " *");
		
		                    if(id == R.id.ralvefen_user_details_first_name_edit_text)
		                        if (!getSecurePreferences().getString("userFirstName").isEmpty()){
		                            editText.setText(getSecurePreferences().getString("userFirstName"));
		                            editText.setFocusable(false);
		                        }
		                    
		                    if(id == R.id.ralvefen_user_details_last_name_edit_text)
		                        if (!getSecurePreferences().getString("userLastName").isEmpty()){
		                            editText.setText(getSecurePreferences().getString("userLastName"));
		                            editText.setFocusable(false);
		                        }
		                    
		                    if(id == R.id.ralvefen_user_details_email_edit_text)
		                        if (!getSecurePreferences().getString("userEmail").isEmpty()){
		                            editText.setText(getSecurePreferences().getString("userEmail"));
		                            editText.setFocusable(false);
		                        }
		                    
		                    if(id == R.id.ralvefen_user_details_birthday_edit_text){
		                    	if (!getSecurePreferences().getString("userBirthday").isEmpty()){
		                            editText.setText(getSecurePreferences().getString("userBirthday"));
		                        }
		                    		// The mask watcher is added after the stored value is set, so
		                    		// it only acts on later edits.
		                    		TextWatcher birthdayMask = Mask.insert("##/##/####", editText);
		                        	editText.addTextChangedListener(birthdayMask);
		                    }
		                    if(id == R.id.ralvefen_user_details_document_edit_text){
		                        if (!getSecurePreferences().getString("userDocument").isEmpty()){
		                            editText.setText(getSecurePreferences().getString("userDocument"));
		                        }
		                        TextWatcher documentMask = Mask.insert("###.###.###-##", editText);
		                        editText.addTextChangedListener(documentMask);
		                    }
		                    if(id == R.id.ralvefen_user_details_phone_edit_text){
		                        if (!getSecurePreferences().getString("userPhone").isEmpty()){
		                            editText.setText(getSecurePreferences().getString("userPhone"));
		                        }
		                        TextWatcher phoneMask = Mask.insert("(##)#####-####", editText);
		                    	editText.addTextChangedListener(phoneMask);
		                    }
	                    }
	                }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
        }

		return mView;
	}
	
	public void showBirthdayDialog(View v){

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs before onCreate, so context is ready when onCreateView needs it.
		fragmentActivity = activity;
		context = fragmentActivity.getApplicationContext();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		fragmentActivity = null;
	}
	
	/**
	 * Prefers the context from onAttach and falls back to the activity's application context. Once
	 * built, the same instance serves every later call.
	 */
	protected SecurePreferences getSecurePreferences() {
		if (prefs == null){
			if (context == null){
				prefs = new SecurePreferences(fragmentActivity.getApplicationContext());
			}else{
				prefs = new SecurePreferences(context);
			}
		}
	        return prefs;
   }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
