/*
 * Lists stored calls, loaded on a background thread and handed to the adapter on the UI thread.
 * Tapping a row returns its number to the caller and closes the screen. A long press opens a menu
 * to delete one call or all of them from both database and list. The options menu toggles every
 * row's checked state, and its label is recomputed from those states before each display.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrono.calllog.CallLogAdapter;
import com.syrono.calllog.CallLogDatabase;
import com.ringer.dialerplus.R;
import com.welrarel.config.ConnectionParams;

import java.util.List;

public class CallLogActivity extends Activity implements
        AdapterView.OnItemClickListener {
    private ListView listView;
    private CallLogAdapter callLogAdapter;
    private boolean consumeMenuKey;
    /**
     * Flips between "Select all" and "Uncheck all". onPrepareOptionsMenu recomputes it from row
     * states, and onOptionsItemSelected reads it to choose the action.
     */
    private String selectAllLabel = "Select all";
    private CallLogDatabase callLogStore;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_delete:

                // The position is checked against the current count because the list may have
                // changed since the menu opened.
                if (this.callLogAdapter != null
                        && this.callLogAdapter.getCount() > info.position) {
                    // The call is removed from the database by id before the row is dropped from
                    // the adapter.
                    this.callLogStore.deleteCall(this.callLogAdapter.getItem(
                            info.position).getId());
                    this.callLogAdapter.remove(this.callLogAdapter
                            .getItem(info.position));
                    this.callLogAdapter.notifyDataSetChanged();
                }

                return true;
            case R.id.action_delete_all:
                if (this.callLogAdapter != null) {
                    // Always removes row 0 until none remain, so with 3 rows this deletes 3
                    // records. The adapter is notified once at the end.
                    while (this.callLogAdapter.getCount() > 0) {
                        this.callLogStore.deleteCall(this.callLogAdapter
                                .getItem(0).getId());
                        this.callLogAdapter.remove(this.callLogAdapter.getItem(0));
                    }
                    this.callLogAdapter.notifyDataSetChanged();
                }
                return true;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_layout);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        this.listView = (ListView) findViewById(R.id.call_log_list);
        this.listView.setOnItemClickListener(this);

        // The adapter starts empty and receives rows from the loader thread below.
        this.callLogAdapter = new CallLogAdapter(this, 0, this.listView);

        this.callLogStore = new CallLogDatabase(this);

        TextView emptyView = new TextView(this);
        emptyView.setText("No Call Log Found");
        emptyView.setTextSize(18);
        emptyView.setGravity(Gravity.CENTER);
        // The empty view is laid over the whole content. The list shows it while the adapter has
        // no rows, including while loading.
        addContentView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.listView.setEmptyView(emptyView);

        this.listView.setAdapter(this.callLogAdapter);
        final Handler handler = new Handler();
        // loads the stored calls off the UI thread
        new Thread() {
            @Override
            public void run() {
                // Runs at the lowest priority with its own database instance, so the query stays
                // off the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

                final CallLogDatabase cld = new CallLogDatabase(
                        CallLogActivity.this);
                final List<ConnectionParams> calls = cld.getAllCalls();
                // The handler was created on the UI thread, so addItems runs there.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CallLogActivity.this.callLogAdapter.addItems(calls);
                    }
                });
            }
        }.start();

        registerForContextMenu(this.listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.call_log_menu, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // onPrepareOptionsMenu clears and re-adds this item before display, so the label there
        // wins.
        menu.add(this.selectAllLabel);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        Intent i = new Intent();
        i.putExtra("log-data", this.callLogAdapter.getItem(position)
                .getNumber());
        // The caller receives the chosen number under "log-data".
        setResult(RESULT_OK, i);
        finish();
        overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // consumeMenuKey is never set, so the menu key's key-up is always consumed here.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (this.consumeMenuKey) {
                return super.onKeyUp(keyCode, event);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Every menu item toggles all rows according to the current label, then flips the label. For
     * example, with all rows checked the label reads "Uncheck all", and choosing it unchecks every
     * row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {

        if (this.callLogAdapter != null) {
            if (this.selectAllLabel.equals("Select all")) {
                this.callLogAdapter.setAllChecked(true);
                this.selectAllLabel = "Uncheck all";
            } else {
                this.callLogAdapter.setAllChecked(false);
                this.selectAllLabel = "Select all";
            }
        }

        return super.onOptionsItemSelected(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps exactly one item in the menu.
        menu.clear();
        if (this.callLogAdapter != null) {

            boolean allChecked = true;
            for (int i = 0; i < this.callLogAdapter.getCount(); i++) {
                ConnectionParams log = this.callLogAdapter.getItem(i);
                // One unchecked row is enough to offer "Select all".
                if (log.isChecked() == false) {
                    allChecked = false;
                    this.selectAllLabel = "Select all";
                    break;
                }
            }

            // With zero rows the loop never runs, so allChecked stays true and the label becomes
            // "Uncheck all".
            if (allChecked) {
                this.selectAllLabel = "Uncheck all";
            }
        }

        menu.add(this.selectAllLabel);

        return super.onPrepareOptionsMenu(menu);
    }
}
