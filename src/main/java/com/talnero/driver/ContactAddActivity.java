/*
 * Lets the user look up other users by phone number and add one as a contact. The find button
 * sends a search request, and its reply passes through handler, which rebuilds contactList and
 * refreshes the adapter. Tapping a row first rules out the user's own id and anyone already in
 * Config.contacts, then asks for confirmation. Confirming calls addContact, whose reply reaches
 * addHandler. On success addHandler reloads contacts through MessageProcessor and closes the
 * screen.
 */
package com.talnero.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.talnero.data.Config;
import com.talnero.data.ContactRow;
import com.talnero.data.ContactRowAdapter;
import com.talnero.service.MessageProcessor;
import com.talnero.util.Helper;
import com.talnero.util.HttpUtil;
import com.talnero.util.IHttpCallback;
import com.talnero.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAddActivity extends Activity {
	
	private ImageButton btnBack;
	private EditText txtSjh;
	private Button btnFind;
	private ListView listContact;
	/**
	 * The adapter is given this same instance, and the handlers change it in place before
	 * notifying, so it must not be replaced.
	 */
	private ArrayList<ContactRow> contactList = new ArrayList<ContactRow>();
	private ContactRowAdapter contactAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_contact_add);
		
		btnBack = (ImageButton) findViewById(R.id.btn_my_line_return);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		txtSjh = (EditText) findViewById(R.id.txt_sjh);
		btnFind = (Button) findViewById(R.id.btn_my_find);
		btnFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sjh = txtSjh.getText().toString().trim();
				// Input shorter than 8 characters after trimming shows a toast and sends nothing.
				if (sjh.length() < 8) {
					ToastUtil.show(ContactAddActivity.this,
							"请至少输入8位手机号");
				} else {
					// The search asks for up to 100 records, matching on the entered digits and
					// returning only the username and head columns, passed as a JSON array string.
					HashMap<String, String> param = Config.getParameters();
					param.put("table", "mobile_users");
					param.put("type", sjh);
					param.put("recordsCount", "100");
					JSONArray cols = new JSONArray();
					try {
						cols.put("data:username");
						cols.put("data:head");
					} catch (Exception e) {
					}
					param.put("columns", cols.toString());
					String strUrl = "https://app.example//ds/opers.searchRows";
					HttpUtil.requestURL(strUrl, param, new IHttpCallback() {
						@Override
						public void onHttpComplete(int id, String json) {
							// The result id becomes the message's what and the body its obj, so
							// parsing and list updates run in handleMessage on the thread that
							// created the handler.
							handler.sendMessage(handler.obtainMessage(id, json));
						}
					});
				}
			}
		});

		listContact = (ListView) findViewById(R.id.listContact);
		contactAdapter = new ContactRowAdapter(this, listContact);
		contactAdapter.setList(contactList);
		listContact.setAdapter(contactAdapter);
		listContact.setLayoutAnimation(Helper.getAnimationController());

		listContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes contactList directly, which holds because the adapter is
				// backed by the same list.
				ContactRow info = contactList.get(position);
				if (Config.myid.equals(info.getCid())) {
					ToastUtil.show(ContactAddActivity.this,
							"您不能添加自己为联系人.");
				} else if (Config.contacts.has(info.getCid())) {
					ToastUtil.show(ContactAddActivity.this,
							"您已经添加了联系人"+info.getUsername()+".");
				} else {
					final String contact = info.getCid();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ContactAddActivity.this);
					builder.setMessage("您确定要添加联系人"+info.getUsername()+"吗?");
					builder.setCancelable(true);
					// The negative button carries the confirm label and performs the add; the
					// positive button only dismisses.
					builder.setNegativeButton("确定添加",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									addContact(contact);
								}
							});
					builder.setPositiveButton("点错了",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog dlg = builder.create();
					// The dialog closes only through its buttons or the back key, not through a
					// touch outside it.
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();
				}
			}
		});
	}
	
	private void addContact(String contact) {
		HashMap<String, String> param = Config.getParameters();
		param.put("contact", contact);
		String strUrl = "https://app.example//ds/opers.addContact";
		HttpUtil.requestURL(strUrl, param, new IHttpCallback() {
			@Override
			public void onHttpComplete(int id, String json) {
				addHandler.sendMessage(addHandler.obtainMessage(id, json));
			}
		});
	}

	private Handler addHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			// Only HTTP_OK replies are handled. Other ids are ignored; a parse error is
			// shown.
			if (id == HttpUtil.HTTP_OK) {
				try {
					JSONObject jObj = new JSONObject(msg.obj.toString().trim());
					// A reply whose success field is anything but "true" is ignored and the screen
					// stays open.
					if (jObj.getString("success").equals("true")) {
						MessageProcessor.getInstance().reloadContacts(jObj.getString("contact"),"");
						finish();
					}
				} catch (Exception e) {
					ToastUtil.show(ContactAddActivity.this, "错误:" + e.getMessage());
				}
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int id = msg.what;
			try {
				if (id == HttpUtil.HTTP_OK) {
					// Cleared before parsing so each reply replaces the earlier results; a reply
					// without success "true" leaves the list empty.
					contactList.clear();
					JSONObject jObj = new JSONObject(msg.obj.toString().trim());
					if (jObj.getString("success").equals("true")) {
						JSONArray posts = jObj.getJSONArray("items");
						for (int i = 0; i < posts.length(); i++) {
							JSONObject post = posts.getJSONObject(i);
							String rowid = post.getString("rowid");
							String username = post.getString("username");
							String head = post.getString("head");
							// The cid drops the first five characters of rowid, e.g. "abcde42"
							// gives "42"; the contact type comes from whether rowid ends with
							// "huozhu".
							String cid = rowid.substring(5);
							ContactRow contact = new ContactRow();
							contact.setCid(cid);
							contact.setContactType(rowid.endsWith("huozhu") ? "货主"
									: "司机");
							contact.setUsername(username);
							contact.setHead(head);
							contactList.add(contact);
						}
					}
					contactAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// the list was cleared or partly filled before the error
				contactAdapter.notifyDataSetChanged();
				ToastUtil.show(ContactAddActivity.this, "错误:" + e.getMessage());
			}
		}
	};
}
