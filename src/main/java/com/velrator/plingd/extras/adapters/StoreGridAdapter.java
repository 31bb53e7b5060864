/*
 * Shows the album items from PagingBaseAdapter's items list as a two-column grid inside a list.
 * getView builds each list row from scratch as a horizontal LinearLayout holding two cards, or one
 * card and an invisible filler. Card and image sizes are computed once in the constructor from the
 * measured screen width. When there are more than four item rows, list position 4 becomes a rating
 * prompt and later positions step back one row. addMoreItems appends new named albums and
 * refreshes the list, and tapping a card opens AlbumOnlineFragment for that album.
 */
package com.velrator.plingd.extras.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.github.stkent.amplify.prompt.DefaultLayoutPromptView;
import com.velrator.plingd.R;
import com.velrator.plingd.activity.AlbumOnlineFragment;
import com.velrator.plingd.extras.feedback.RatingPrompt;
import com.velrator.plingd.model.AlbumItem;
import com.velrator.plingd.util.AppSettings;
import com.velrator.plingd.util.MediaLibrary;
import com.paging.listview.PagingBaseAdapter;

import java.util.List;

public class StoreGridAdapter extends PagingBaseAdapter<AlbumItem> {

    DefaultLayoutPromptView promptView;
    com.github.stkent.amplify.prompt.DefaultLayoutPromptViewConfig.Builder promptTheme;
    private Context context;
    RelativeLayout.LayoutParams cardParams;
    LinearLayout.LayoutParams rowParams;
    int mediumPadding;
    int smallPadding;
    int tinyPadding;
    RelativeLayout.LayoutParams imageParams;

    /**
     * The context must be an Activity for measureScreenSize and the prompt. Card taps also need a
     * support FragmentActivity.
     */
    public StoreGridAdapter(Context context) {
        this.context = context;

        MediaLibrary.measureScreenSize((Activity) context);
        int margin =(int) context.getResources().getDimension(R.dimen.dp30);
        // AppSettings.screenWidth is read only after measureScreenSize has run. All sizes are fixed
        // here with integer division: screenWidth 1080 and margin 90 give cards 450 wide, rows 990
        // wide and images 450 by 450.
        cardParams = new RelativeLayout.LayoutParams(AppSettings.screenWidth / 2- margin, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // ALIGN_PARENT_BOTTOM is added twice, and RelativeLayout keeps only the last value given
        // for a rule.
        cardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cardParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rowParams = new LinearLayout.LayoutParams(AppSettings.screenWidth - margin, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Paddings are read from dimens in pixels and truncated to int. smallPadding spaces the
        // cards and tinyPadding pads the titles.
        mediumPadding = (int) context.getResources().getDimension(R.dimen.dp20);
        smallPadding = (int) context.getResources().getDimension(R.dimen.dp10);
        tinyPadding  = (int) context.getResources().getDimension(R.dimen.dp5);
        imageParams = new RelativeLayout.LayoutParams(AppSettings.screenWidth / 2 -  margin, AppSettings.screenWidth  / 2 - margin);
    }

    @Override
    public int getCount() {
        //row contains two
        int rows = items.size() / 2;
        // The row count rounds up and then adds one slot for the prompt once there are more than
        // four rows. Seven items give 4 rows and no prompt, nine items give 5 rows plus the prompt
        // for 6 positions, and zero items give 0.
        if ((items.size() % 2) > 0)
            rows = rows + 1;
        if (rows > 4)
            return rows + 1; //accommodate promo row
        else
            return rows;

    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        //get the row for 2 views
        int index1, index2;
        // convertView is not used, so every call builds a new row and new cards.
        LinearLayout rowLl = new LinearLayout(context);
        rowLl.setGravity(Gravity.CENTER); //CENTER
        // Position 4 only exists when getCount added the prompt slot, meaning more than four item
        // rows.
        if (position == 4) {

            // The prompt theme and view are rebuilt each time this position is drawn, and
            // promptView holds the newest one.
            promptTheme = new com.github.stkent.amplify.prompt.DefaultLayoutPromptViewConfig.Builder();
            promptTheme.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
            promptTheme.setTitleTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.grey));
            promptTheme.setSubtitleTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.grey));
            promptTheme.setPositiveButtonBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.blue));
            promptTheme.setNegativeButtonBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.blue));
            promptTheme.setNegativeButtonTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
            promptTheme.setPositiveButtonTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
            promptView = new DefaultLayoutPromptView(context);
            promptView.applyConfig(promptTheme.build());
            rowLl.addView(promptView);
            com.github.stkent.amplify.prompt.BasePromptViewConfig config = new com.github.stkent.amplify.prompt.BasePromptViewConfig.Builder()
                    .setUserOpinionQuestionTitle("Are you enjoying Plingd ?")
                    .setUserOpinionQuestionPositiveButtonLabel("I Love It")
                    .setUserOpinionQuestionNegativeButtonLabel("Could Be Better")
                    .setPositiveFeedbackQuestionTitle("Awesome! How about a rating on the App Store, Then ?")
                    .setPositiveFeedbackQuestionPositiveButtonLabel("Ok, Sure")
                    .setPositiveFeedbackQuestionNegativeButtonLabel("No, Thanks")
                    .setCriticalFeedbackQuestionTitle("Oops ! Would you mind giving us some feedback ?")
                    .setCriticalFeedbackQuestionPositiveButtonLabel("Ok, Sure")
                    .setCriticalFeedbackQuestionNegativeButtonLabel("No, Thanks").build();
            promptView.applyBaseConfig(config);
            // The configured view, already in this row, is handed to the RatingPrompt singleton
            // for this context together with the activity.
            RatingPrompt.getInstance(context).showPrompt((Activity) context, promptView);
        } else {
            // Rows before the prompt map directly: position 2 shows items 4 and 5.
            if (position < 4) {
                index1 = position * 2;
                index2 = index1 + 1;
                RelativeLayout cardFirstRl = buildCard(index1);
                rowLl.addView(cardFirstRl);
                // An odd last item gets an invisible filler sized by cardParams, so the single
                // card keeps its half-width column.
                if (items.size() > index2) {
                    RelativeLayout cardSecondRl = buildCard(index2);
                    rowLl.addView(cardSecondRl);
                } else {
                    RelativeLayout emptyRl = new RelativeLayout(context);
                    emptyRl.setHorizontalGravity(Gravity.CENTER);
                    emptyRl.setPadding(smallPadding, smallPadding, smallPadding, 0);
                    View v = new View(context);
                    v.setLayoutParams(cardParams);
                    v.setVisibility(View.INVISIBLE);
                    emptyRl.addView(v);
                    rowLl.addView(emptyRl);
                }
            } else {
                if (position > 4) {
                    // After the prompt, one is subtracted for it: position 6 shows items 10 and
                    // 11.
                    index1 = (position - 1) * 2;
                    index2 = index1 + 1;
                    RelativeLayout cardFirstRl = buildCard(index1);
                    rowLl.addView(cardFirstRl);
                    if (items.size() > index2) {
                        RelativeLayout cardSecondRl = buildCard(index2);
                        rowLl.addView(cardSecondRl);
                    } else {

                        RelativeLayout emptyRl = new RelativeLayout(context);
                        emptyRl.setHorizontalGravity(Gravity.CENTER);
                        emptyRl.setPadding(smallPadding, smallPadding, smallPadding, 0);
                        View v = new View(context);
                        v.setLayoutParams(cardParams);
                        v.setVisibility(View.INVISIBLE);
                        emptyRl.addView(v);
                        rowLl.addView(emptyRl);
                    }
                }

            }
        }
        return rowLl;

    }



    //build a single card and return it to be used in the row constructed in getView
    private RelativeLayout buildCard(int index) {
        final AlbumItem album = items.get(index);
        RelativeLayout cardRl = new RelativeLayout(context);
        cardRl.setHorizontalGravity(Gravity.CENTER);
        // Even indexes (left column) are padded on both sides and odd indexes only on the right.
        // This leaves one smallPadding at each edge and one between the columns.
        if (index % 2 == 0)
            cardRl.setPadding(smallPadding, smallPadding, smallPadding, 0);
        else
            cardRl.setPadding(0, smallPadding, smallPadding, 0);
        // Inflating with a null root drops any layout params on the store_card root, so the card's
        // size comes from the views added below.
        View v = LayoutInflater.from(context).inflate(R.layout.store_card, null);
        LinearLayout cardLl = (LinearLayout) v.findViewById(R.id.store_card_ll);
        cardLl.setOrientation(LinearLayout.VERTICAL);
        cardLl.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The image is square, half the screen minus the margin on each side, and FIT_XY stretches
        // the art to fill it.
        imageView.setLayoutParams(imageParams);

        Picasso.with(context).load(album.getArtS()).placeholder(R.drawable.preloadimage).into(imageView);
        TextView titleView = new TextView(context);
        titleView.setText(album.getName());
        titleView.setSingleLine(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setPadding(tinyPadding, tinyPadding, tinyPadding, tinyPadding);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The title takes the card width from cardParams, so a long single-line name is cut at the
        // card's edge.
        titleView.setLayoutParams(cardParams);


        cardLl.addView(imageView);
        cardLl.addView(titleView);


        cardRl.addView(v);
        // The tap captures this card's album. The transaction is added to the back stack as tag,
        // so back returns to the grid.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlbumOnlineFragment aapf = new AlbumOnlineFragment();
                aapf.selectAlbumItem(album);
                FragmentTransaction transaction = ((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out,
                        R.anim.slide_enter, R.anim.slide_exit);
                transaction.replace(R.id.container, aapf);
                transaction.addToBackStack("tag");
                transaction.commit();
            }
        });
        return cardRl;
    }

    /**
     * Albums with a null name are skipped. So is any album items already contains by equals, which
     * also drops repeats within songList itself. A null songList throws.
     */
    @Override
    public void addMoreItems(List<AlbumItem> songList) {
        for (AlbumItem album : songList)

            if (album.getName() != null && !items.contains(album))
                items.add(album);
        // Refreshes the list even when nothing new was added.
        notifyDataSetChanged();
    }

    /**
     * Rows are built straight from items in getView, so no item or id is exposed per position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
