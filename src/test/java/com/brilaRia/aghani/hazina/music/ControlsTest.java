/*
 * Checks four small UI behaviours under Robolectric: a checkbox preference whose title can wrap, a
 * RecyclerView that clears its adapter on detach, a grid manager that picks its column count from
 * width, and the Glide setup taken from the manifest. Views are built by hand and attached to an
 * activity's root only where attach, detach or layout events are needed.
 */
package com.brilaRia.aghani.hazina.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Starting at one line makes the later check show that binding changed the limit.
        title.setSingleLine(true);
        row.addView(title);

        // createInstanceForTests wraps the hand-built row so the preference can find the title by
        // android.R.id.title.
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void recyclerViewDropsItsAdapterOnDetach() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the list to an attached root attaches it to the window, so the later removal
        // triggers its detach handling.
        root.addView(list);
        assertNotNull(list.getAdapter());

        root.removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void gridColumnsFollowTheWidthAndStayOnRelayout() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        FrameLayout.LayoutParams size = new FrameLayout.LayoutParams(1000, 500);

        // AppTheme's grid of 360dp (360 px here) in 3 columns wants 120 px cells: 8 columns of 125
        root.addView(list, size);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, manager.getSpanCount());

        // Removing and re-adding forces another attach and layout at the same 1000 px width, and
        // the count must still come out as 8.
        root.removeView(list);
        root.addView(list, size);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, manager.getSpanCount());
    }

    @Test
    public void glideAppliesTheModuleNamedInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format has no public getter, so the test reads the private field by
        // reflection; the module named in the manifest is expected to set ARGB_8888.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
