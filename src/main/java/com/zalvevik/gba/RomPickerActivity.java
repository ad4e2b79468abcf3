/*
 * Lets the user pick one stored ROM and returns its URI as the activity result. A ViewModel loads
 * all entries from the database on a short-lived worker and posts them; the activity sorts them by
 * name for display. An optional "title" extra sets the window title.
 */
package com.zalvevik.gba;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import app.gartavex.RomEntry;
import app.gartavex.RomListDao;

import com.zalvevik.gba.db.RomDatabase;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RomPickerActivity extends AppCompatActivity {

    public static class RomPickerViewModel extends AndroidViewModel {
        private final RomListDao romDao;

        public final MutableLiveData<List<RomEntry>> roms = new MutableLiveData<>();

        public RomPickerViewModel(@NonNull Application application) {
            super(application);

            romDao = RomDatabase.getInstance(application).romDao();
            // A fresh executor runs only this single load and then ends. The list arrives through
            // postValue because the load runs off the main thread.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(this::loadRoms);
            executor.shutdown();
        }

        private void loadRoms() {
            roms.postValue(romDao.getAll());
        }
    }

    /**
     * Sorts case-insensitively, so "alpha" and "Beta" list in that order.
     */
    private static int compareRomsByName(RomEntry l, RomEntry r) {
        return l.name.compareToIgnoreCase(r.name);
    }

    /**
     * Returns the tapped entry's URI in the result intent's data with RESULT_OK, and closes the
     * picker. Leaving without a tap gives the caller no chosen URI.
     */
    private void onRomClicked(AdapterView parent, View view, int position, long id) {
        final RomEntry rom = adapter.getItem(position);
        final Intent result = new Intent();
        result.setData(rom.uri);
        setResult(RESULT_OK, result);
        finish();
    }

    private void showRoms(List<RomEntry> roms) {
        // This layout shows a radio button beside each row.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, roms);
        adapter.sort((l, r) -> compareRomsByName(l, r));
        listView.setAdapter(adapter);
    }

    private ListView listView;
    private ArrayAdapter<RomEntry> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        listView = new ListView(this);
        listView.setOnItemClickListener(this::onRomClicked);
        setContentView(listView);

        final RomPickerViewModel viewModel = new ViewModelProvider(this).get(RomPickerViewModel.class);
        viewModel.roms.observe(this, this::showRoms);
    }
}
