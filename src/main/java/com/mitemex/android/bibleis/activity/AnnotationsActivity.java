package com.mitemex.android.bibleis.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.adapters.AnnotationBiblesAdapter;
import com.mitemex.android.bibleis.adapters.AnnotationsAdapter;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.utils.GlobalResources;

/**
 * The notebook's list of bookmarks, highlights or notes, picked by the "annotation_type" extra
 * ("bookmarks", "highlights" or "notes"). The rows are grouped under book headers. The action bar
 * spinner filters by Bible, the search item by text, and for highlights a row of colour buttons by
 * colour. A long press starts an edit mode for selecting and deleting rows. A tap opens a note in
 * NoteEditActivity and any other annotation in the reader.
 */
public class AnnotationsActivity extends BaseActivity
        implements AnnotationsAdapter.InterfaceListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener
{
    private static final int REQUEST_EDIT_NOTE = 601;

    /**
     * Highlight colour buttons and the colour names DBUser filters on. lt_clear shows every colour.
     */
    private static final int[] COLOR_BUTTONS = {R.id.lt_clear, R.id.lt_blue, R.id.lt_green, R.id.lt_yellow, R.id.lt_orange, R.id.lt_pink};
    private static final String[] COLOR_NAMES = {null, "blue", "green", "yellow", "orange", "pink"};
    private static final int[] COLOR_IMAGES = {R.drawable.ic_circle_24dp, R.drawable.ball_blue_24dp, R.drawable.ball_green_24dp,
            R.drawable.ball_yellow_24dp, R.drawable.ball_orange_24dp, R.drawable.ball_pink_24dp};

    private Annotation.AnnotationType m_type = Annotation.AnnotationType.BOOKMARK;
    private AnnotationsAdapter m_adapter = null;
    private AnnotationBiblesAdapter m_bibles_adapter = null;
    private ActionMode m_action_mode = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotations);

        // An unknown or missing type falls back to bookmarks.
        Annotation.AnnotationType type = Annotation.nameToType(getIntent().getStringExtra("annotation_type"));
        if (type != null) {
            m_type = type;
        }

        // The adapter loads its data as soon as it is built, and reports back through
        // InterfaceListener.
        isInProgress(true);
        m_adapter = new AnnotationsAdapter(this, m_type, null, null);
        m_bibles_adapter = new AnnotationBiblesAdapter(this, m_type);

        ListView list = (ListView) findViewById(R.id.list);
        if (list != null) {
            list.setAdapter(m_adapter);
            list.setOnItemClickListener(this);
            list.setOnItemLongClickListener(this);
        }

        // The colour filter is offered for highlights only.
        if (m_type == Annotation.AnnotationType.HIGHLIGHT) {
            findViewById(R.id.highlight_filter_layout).setVisibility(View.VISIBLE);
            for (int i = 0; i < COLOR_BUTTONS.length; i++) {
                ImageButton button = (ImageButton) findViewById(COLOR_BUTTONS[i]);
                button.setImageResource(COLOR_IMAGES[i]);
                button.setOnClickListener(this);
            }
            showSelectedColor(R.id.lt_clear);
        }

        initActionBar();
    }

    /**
     * The spinner of Bibles replaces the title. Its first row (all Bibles) names the annotation
     * type.
     */
    @Override
    protected void initActionBar()
    {
        super.initActionBar();

        ActionBar action_bar = getActionBar();
        if (action_bar != null) {
            action_bar.setDisplayShowTitleEnabled(false);
            action_bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            action_bar.setListNavigationCallbacks(m_bibles_adapter, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int position, long id) {
                    // Position 0 (all Bibles) gives a null dam id, which removes the filter.
                    if (m_adapter != null && m_bibles_adapter != null) {
                        m_adapter.setDamIdFilter(m_bibles_adapter.getDamId(position));
                        m_adapter.refresh();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        if (m_adapter != null) {
            m_adapter.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.search, menu);

        MenuItem search_item = menu.findItem(R.id.app_bar_search);
        SearchView search_view = (SearchView) search_item.getActionView();
        if (search_view != null) {
            GlobalResources.setSearchViewColors(this, search_view);
            search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String new_text) {
                    // Empty text removes the filter, which brings the book headers back. Notes are
                    // also searched by their text.
                    if (m_adapter != null) {
                        String filter = (new_text != null && new_text.length() > 0) ? new_text : null;
                        m_adapter.setSearchFilter(filter, m_type == Annotation.AnnotationType.NOTE);
                        m_adapter.refresh();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The list is already filtered on each change.
                    return true;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // NoteEditActivity answers RESULT_OK whenever it saved or deleted, so the list and the
        // counts are reloaded.
        if (requestCode == REQUEST_EDIT_NOTE && resultCode == RESULT_OK) {
            refresh();
        }
    }

    private void refresh()
    {
        if (m_adapter != null) {
            m_adapter.refresh();
        }
        if (m_bibles_adapter != null) {
            m_bibles_adapter.refresh();
        }
    }

    //------------------------------------------------------
    // Highlight colour filter
    //------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        for (int i = 0; i < COLOR_BUTTONS.length; i++) {
            if (v.getId() == COLOR_BUTTONS[i]) {
                showSelectedColor(COLOR_BUTTONS[i]);
                // setHighlightFilter reloads the list itself.
                isInProgress(true);
                m_adapter.setHighlightFilter(COLOR_NAMES[i]);
            }
        }
    }

    /**
     * The chosen colour button is shown fully opaque, the others faded.
     */
    private void showSelectedColor(int selected_id)
    {
        for (int id : COLOR_BUTTONS) {
            View button = findViewById(id);
            if (button != null) {
                button.setAlpha(id == selected_id ? 1.0f : 0.4f);
            }
        }
    }

    //------------------------------------------------------
    // List
    //------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (m_adapter == null) {
            return;
        }

        // In edit mode a tap selects or unselects the row.
        if (m_adapter.isEditMode()) {
            m_adapter.toggleSelected(position);
            m_adapter.notifyDataSetChanged();
            updateActionModeTitle();
            return;
        }

        Chapter chapter = m_adapter.getChapter(position);
        int verse = m_adapter.getVerse(position);
        if (chapter == null) {
            return;
        }

        if (m_type == Annotation.AnnotationType.NOTE) {
            // NoteEditActivity loads the verse text itself. From the notebook its reference label
            // links on to the reader.
            Intent intent = new Intent(this, NoteEditActivity.class);
            intent.putExtra("chapter", chapter.toJSONString());
            intent.putExtra("verse", verse);
            intent.putExtra("from_notebook", true);
            startActivityForResult(intent, REQUEST_EDIT_NOTE);
        } else {
            GlobalResources.loadChapter(this, chapter, (verse >= 0) ? Integer.valueOf(verse) : null);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A long press starts edit mode, with the pressed row selected, unless it is already on.
        if (m_action_mode == null && m_adapter != null) {
            m_action_mode = startActionMode(m_edit_mode_callback);
            m_adapter.selectItem(position);
            m_adapter.setEditMode(true);
            updateActionModeTitle();
            return true;
        }
        return false;
    }

    private void updateActionModeTitle()
    {
        if (m_action_mode != null && m_adapter != null) {
            m_action_mode.setTitle(m_adapter.getNSelected() + " " + getString(R.string.selected));
        }
    }

    private ActionMode.Callback m_edit_mode_callback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.edit_collection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_collection_select_all:
                    m_adapter.selectAll();
                    updateActionModeTitle();
                    break;
                case R.id.menu_collection_delete:
                    // The adapter asks first, deletes, and reloads the list. The Bible spinner's
                    // counts are reloaded after that and edit mode ends.
                    m_adapter.deleteSelectedWarning(new Runnable() {
                        @Override
                        public void run() {
                            if (m_bibles_adapter != null) {
                                m_bibles_adapter.refresh();
                            }
                            if (m_action_mode != null) {
                                m_action_mode.finish();
                            }
                        }
                    });
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving edit mode drops any selection that was not deleted.
            m_action_mode = null;
            if (m_adapter != null) {
                for (int i = m_adapter.getCount() - 1; i >= 0; i--) {
                    m_adapter.unselectItem(i);
                }
                m_adapter.setEditMode(false);
            }
        }
    };

    //------------------------------------------------------
    // AnnotationsAdapter.InterfaceListener
    //------------------------------------------------------

    @Override
    public void onLoaded()
    {
        isInProgress(false);
    }

    @Override
    public void onItemsIndexed()
    {
        // The adapter redraws itself as the book headers arrive; nothing else here depends on
        // them.
    }
}
