/*
 * Builds the home list from the class names in R.array.activity_000_classes and shows each
 * module's title from ColorHelper at the same index. A tap loads the class by name. An activity is
 * started with an explicit intent; any other class is instantiated and its runIntent(Context) is
 * invoked with this activity. The overrides place this screen at the top: no parent classes and no
 * reachable parent.
 */
package com.mivorio.dev137436.app270578;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the modules of R.array.activity_000_classes by their titles and opens the
 * tapped one.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        // titles and classNames share indices, so the position in onItemClick picks the class
        // whose title was tapped.
        for (int i = 0; i < classNames.length; i++) {
            titles[i] = ColorHelper.getTitle(this, i);
        }
        ListView list = findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    /**
     * Activities are started; the store entries are not activities and open their link themselves.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> module = Class.forName(classNames[position]);
            if (Activity.class.isAssignableFrom(module)) {
                startActivity(new Intent(this, module));
            } else {
                // Such a class needs a public no-argument constructor and a public
                // runIntent(Context) method. Any reflective failure is rethrown unchecked with the
                // class name as its message, so the tap crashes instead of being ignored.
                module.getMethod("runIntent", Context.class).invoke(module.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(classNames[position], e);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }
}
