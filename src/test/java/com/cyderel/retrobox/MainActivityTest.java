package com.cyderel.retrobox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.marvelSuperHeroes.capcomFighters.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheGamesFolder() throws Exception {
        File games = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "games");
        games.mkdirs();
        new File(games, "beta.zip").createNewFile();
        new File(games, "Alpha.gba").createNewFile();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.game_list);
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView first = list.getChildAt(0).findViewById(R.id.textview_title);
        assertEquals("Alpha.gba", first.getText().toString());
    }
}
