/*
 * Shows a list of ten cellar icons, marks the one whose index arrived in the idcaiImg extra, and
 * returns a choice to the caller. A tap on a row stores that row's id and rebuilds the entries
 * with the new mark. The choose button returns that index, while the back button returns -1, which
 * MainCaiEdit treats as no change.
 */
package com.zalvetra.smartcaijiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privelor.wekings.R;

import java.util.ArrayList;
import java.util.List;

public class MainCaiIcon extends Activity{
    private ListView mListView;
    private ChatMsgViewAdapter mAdapter;
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
    /**
     * Set to the latest created instance in onCreate and not cleared here.
     */
    public static MainCaiIcon instance = null; 
    /**
     * Marked row index; any value outside 0 to 9 leaves every row unmarked.
     */
    private int idcaiImg = -1;
    private int[] headArray = { R.drawable.caijiao100, R.drawable.caijiao100f, R.drawable.caijiao100b,
            R.drawable.caijiao100c, R.drawable.caijiao100d,R.drawable.caijiao100e,
            R.drawable.caijiao100g,R.drawable.caijiao100h, R.drawable.caijiao100i,
            R.drawable.caijiao100j, R.drawable.caijiao100u
    };
    private String[] headName = {"大白菜菜窖", "土豆菜窖","大蒜菜窖","豆角菜窖","青菜菜窖","大白菜","胡萝卜菜窖","茄子菜窖", "西红柿菜窖", "辣椒菜窖", "未注册菜窖"};
    /**
     * Row end markers: index 0 is unselected, index 1 is selected.
     */
    private int[] tailArray = { R.drawable.cai_unsel, R.drawable.cai_sel};     
    private static final int COUNT = 10; // 头像数目
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_cai_icon);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
             
        instance = this;
        initView();
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        idcaiImg = bundle.getInt("idcaiImg");
        initData(true);
    }
    
    public void initView()
    {
        mListView = (ListView) findViewById(R.id.listview);
    }
    /**
     * bCreate true builds the adapter and click listener once; false only refreshes the existing
     * adapter. The list is cleared first so each call holds exactly COUNT entries.
     */
    public void initData(boolean bCreate)
    {
        mDataArrays.clear();
        String[] contentArray = {"","","","","","","","","",""};
        // Only the first ten heads and names are used; each row's id equals its array index, which
        // is what a tap stores.
        for (int i = 0; i < COUNT; i++) {
            ChatMsgEntity entity = new ChatMsgEntity();  
            entity.setId(i);
            entity.setIdHead(headArray[i]);
            if(idcaiImg==i){
                entity.setIdTail(tailArray[1]);
            }else{
                entity.setIdTail(tailArray[0]);                
            }
            entity.setName(headName[i]);
            entity.setMsgType(5);            
            entity.setText(contentArray[i]);
            mDataArrays.add(entity);
        } 
        if(!bCreate){
            mAdapter.notifyDataSetChanged();
        }else{
            mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    idcaiImg = mDataArrays.get(position).getId();
                    initData(false);
                }
            });
            
            // Scrolls so the incoming icon is visible; for example an index of 7 shows the eighth
            // row.
            mListView.setSelection(idcaiImg);
        }
    }
    /**
     * -1 tells MainCaiEdit to keep its current icon.
     */
    public void chat_back(View v) {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putInt("idcaiImg", -1);
        i.putExtras(b);
        MainCaiIcon.this.setResult(RESULT_OK, i);
        finish();
    }
    /**
     * Returns the last tapped index, or the incoming one if no row was tapped.
     */
    public void chat_sel_btn(View v) {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putInt("idcaiImg", idcaiImg);
        i.putExtras(b);
        MainCaiIcon.this.setResult(RESULT_OK, i);
        finish();
    }

}
