/*
 * Lists the current user's usable local contacts, grouped by first letter with a side index, and
 * relates a note to the contact the user picks. The pick's cid is sent to the server with
 * updateNote. onClick stores the pick in contactItem, and the response handler reads it after the
 * reply. Only when the server accepts does the handler update lastNote locally on the new customer
 * and clear it on the former one. Then it returns RESULT_OK.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.ui.adapter.NoteRelateToCustomerAdapter;
import com.jalsalin.ui.views.PinnedHeaderListView;
import com.jalsalin.ui.views.SideBar;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.NoteOperateHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 显示本地联系人列表，设置所选联系人为跟进信息的客户，保存联系人ID到服务器
 *
 */
public class NoteRelateToCustomerActivity extends BaseActivity implements View.OnClickListener {
    private NoteRelateToCustomerAdapter adapter;
    private TextView tvIndex,confirm,tvNoData;
    private SideBar indexBar;
    private PinnedHeaderListView listView;
    private RelativeLayout layoutLoading;
    private HttpResponseData.NoteData noteData;
    /**
     * userId is read from the application's user object when the activity is built and selects
     * whose contacts are loaded.
     */
    private int noteId = 0,formerCid = 0,userId = DaqubaoApplication.getInstance().getUserObject().getUserId();
    private String noteContent = "";
    private HashMap<String, ArrayList<ContactsData>> contacts = new HashMap<String, ArrayList<ContactsData>>();
    private ArrayList<ContactsData> tempList = new ArrayList<ContactsData>();
    private ArrayList<String> indexList = new ArrayList<String>();
    private DatabaseUtils dbUtils = DaqubaoApplication.getInstance().getDbUtil();
    private ContactsData contactItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_relate_to_customer);
        setTitle("关联客户");
        initView();
        loadData();
    }

    private void initView() {
        noteData = (HttpResponseData.NoteData) getIntent().getSerializableExtra("note");
        noteId = getIntent().getIntExtra("noteId",0);
        noteContent = getIntent().getStringExtra("noteContent");
        // formerCid keeps the customer the note belonged to before, so a successful move can clear
        // that customer's lastNote.
        formerCid = noteData.cid;
        indexBar = (SideBar) findViewById(R.id.sidebar_contacts);
        tvIndex = (TextView) findViewById(R.id.tv_contacts_index);
        listView = (PinnedHeaderListView) findViewById(R.id.lv_contacts);
        confirm = (TextView) findViewById(R.id.tv_confirm);
        layoutLoading = (RelativeLayout) findViewById(R.id.layout_pb);
        tvNoData = (TextView) findViewById(R.id.tv_no_data);
        confirm.setOnClickListener(this);
    }

    /**
     * 加载联系人数据
     */
    private void loadData(){
        // Queries the local database during onCreate for this user's contacts whose status is
        // STATUS_VALIABLE.
        tempList = (ArrayList<ContactsData>) dbUtils.findAll(Selector.from(ContactsData.class)
                .where(WhereBuilder.b("user_id", "=", userId).and("status", "=",ContactsData.STATUS_VALIABLE)));
        // Groups by first letter. indexList holds each letter once, and each list keeps database
        // order. For Bob, Amy, Ben: indexList [B, A], B→[Bob, Ben], A→[Amy].
        for (ContactsData item : tempList) {
            if (indexList.contains(item.getFirstLetter())) {
                contacts.get(item.getFirstLetter()).add(item);
            } else {
                ArrayList<ContactsData> list = new ArrayList<ContactsData>();
                list.add(item);
                contacts.put(item.getFirstLetter(), list);
                indexList.add(item.getFirstLetter());
            }
        }
        // The sort runs before the adapter is built, so section numbers follow the sorted letters.
        // In the example, indexList becomes [A, B] and section 1 in onClick means "B".
        Collections.sort(indexList);
        adapter = new NoteRelateToCustomerAdapter(this,indexList,contacts);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        indexBar.setListView(listView);
        indexBar.setIndexList(indexList);
        indexBar.setTextView(tvIndex);
        layoutLoading.setVisibility(View.GONE);
        // contacts is never null here; it is empty only when the query found no rows, which shows
        // the no-data text and hides the side index.
        if (contacts != null && contacts.size() > 0) {
            tvNoData.setVisibility(View.GONE);
            indexBar.setVisibility(View.VISIBLE);
        } else {
            tvNoData.setVisibility(View.VISIBLE);
            indexBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_confirm:
                int section = adapter.getCheckedSection();
                int position = adapter.getCheckedPosition();
                // A negative section or position means nothing is checked. contactItem then keeps
                // any earlier pick, and stays null if there was none.
                if(section >= 0 && position >= 0)
                    contactItem = contacts.get(indexList.get(section)).get(position);
                if(contactItem == null){
                    ToastUtils.showToast("没有选取需要关联的联系人哦！");
                }else{
                    try {
                        // Only the note id, the chosen cid and the note text vary; the other
                        // arguments are passed as fixed values. A JSONException is only printed
                        // and the page stays open.
                        APIClient.updateNote(String.valueOf(noteId),String.valueOf(contactItem.getCid()),noteContent,
                                "0","0","","0","0","0",relateCustomerHandler);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    //联系人关联跟进信息
    private NoteOperateHandler relateCustomerHandler = new NoteOperateHandler() {
        // A failed request only shows a toast; the page stays open with the pick kept, so
        // confirming again resends it.
        @Override
        public void onFailure(HttpException error, String msg) {
            super.onFailure(error, msg);
            ToastUtils.showToast("更新失败！请稍后重试");
        }

        @Override
        public void onSuccess(ResponseInfo<String> stringResponseInfo) {
            super.onSuccess(stringResponseInfo);
            // A nonzero error code means the server refused; the code and message are shown, and
            // the local database is left unchanged.
            if (getErrorCode() != 0) {
                ToastUtils.showToast(getErrorCode() + ": " + getMessage());
                return;
            }
            // Only a non-empty note text is copied into the chosen contact's lastNote.
            if(contactItem != null && !noteContent.equals("")){
                contactItem.setLastNote(noteContent);
                dbUtils.update(contactItem);
            }
            // This runs only after the server accepted the update, so the local data is changed
            // only when the move succeeded. A note related again to its own customer keeps the
            // lastNote just set.
            if(formerCid > 0 && formerCid != contactItem.getCid()){
                // For example, moving a note from cid 12 to cid 30 gives contact 30 the note text
                // and clears lastNote on contact 12. A formerCid of 0 means the note had no
                // customer, so nothing is cleared.
                ContactsData formerCustomer = dbUtils.findFirst(Selector.from(ContactsData.class).where("cid","=",formerCid));
                // the former customer may not exist in the local database
                if(formerCustomer != null){
                    formerCustomer.setLastNote("");
                    dbUtils.update(formerCustomer);
                }
            }
            ToastUtils.showToast("更新成功！");
            Intent intent = new Intent();
            // Reports success to the calling screen with RESULT_OK and no extras.
            setResult(RESULT_OK,intent);
            NoteRelateToCustomerActivity.this.finish();
        }
    };
}
