/*
 * Lists save-state slots as cards, each showing an entry's title and detail joined by a colon,
 * with its cover image or a placeholder. The list is held by reference and is never changed here.
 * Tapping a card hands its position back to the calling screen as the STATE_SELECTED_SLOT extra
 * with RESULT_OK and closes the hosting activity. Because of that, the constructor requires the
 * context to be an Activity.
 */
package com.cyderel.retrobox.savestate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.marvelSuperHeroes.capcomFighters.R;
import com.cyderel.retrobox.SecondActivity;
import com.cyderel.retrobox.main.GameEntry;
import com.cyderel.retrobox.utility.ArtUtils;

import java.util.List;

public class SlotAdapter extends RecyclerView.Adapter {

    private int selectedSlot;
    private Activity activity;
    private LayoutInflater inflater;
    private List<GameEntry> items;
    private Bitmap placeholderBitmap;

    public SlotAdapter(Context context, List<GameEntry> items) {
        // The cast throws a ClassCastException for any context that is not an Activity.
        this.activity = (Activity) context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.placeholderBitmap = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.placeholder_game);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType) {
        View v = inflater.inflate(R.layout.card_slot, parent, false);
        return new SlotAdapter.SlotHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        SlotHolder slotHolder = ((SlotHolder) holder);


        String title = items.get(position).title;
        String path = items.get(position).detail;
        // selectedSlot holds the last bound position; the click handler overwrites it with its own
        // card's position before sending it.
        selectedSlot = position;
        // For example, title "Slot 1" and detail "empty" are shown as "Slot 1: empty".
        slotHolder.title.setText(title + ": " + path);

        String cover = items.get(position).coverPath;
        Bitmap coverBitmap;

        // Entries without a coverPath share the placeholder decoded once in the constructor.
        if (cover == null) {
            coverBitmap = placeholderBitmap;
        } else {
            coverBitmap = ArtUtils
                    .loadBitmap(
                            cover);
        }

        // Set image to cover
        ImageView imageView = (ImageView) slotHolder.card.findViewById(R.id.game_cover_image_view);
        imageView.setImageBitmap(coverBitmap);
        slotHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the position captured when the card was bound, so tapping the third card
                // returns 2.
                selectedSlot = position;
                Intent returnIntent = new Intent(activity
                        .getApplicationContext(),
                        SecondActivity.class);
                returnIntent
                        .putExtra("STATE_SELECTED_SLOT",
                                selectedSlot);
                activity.setResult(Activity.RESULT_OK, returnIntent);
                activity.finish();
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    private static class SlotHolder extends RecyclerView.ViewHolder {
        TextView title;
        CardView card;

        public SlotHolder(View itemView) {
            super(itemView);
            this.title = ((TextView) itemView.findViewById(R.id.textview_title));
            this.card = ((CardView) itemView.findViewById(R.id.card_view));
        }
    }
}
