/*
 * Builds a help screen whose questions and answers come from a JSON array held in the text bundle,
 * and shows them in an expandable list where each question opens onto exactly one answer.
 * onContentReady sets the layout, the description text and a row that opens TutorialSlideShow,
 * then parses the JSON and hands the resulting array to FaqAdapter. If parsing fails, the error is
 * logged and the list is shown empty. The options menu is suppressed when the pairing flag from
 * the launching intent is true.
 */
package com.galravo.pelrano.UI.Help;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;

import activity.AbstractSideBarActivity;
import analytics.Analytics;
import app.locale.Language2;
import font.FontManager;
import logging.HtmlCompat;
import logging.LogWriter;

import java.lang.reflect.Type;
import java.util.logging.Level;

public class FaqActivity extends AbstractSideBarActivity {

    private ExpandableListView faqList = null;
    /**
     * Read from the launching intent in onContentReady and checked in onCreateOptionsMenu.
     */
    boolean isFromPairing ;
    @Override
    protected boolean isCarSelectionShown() {
        return false;
    }

    @Override
    protected boolean requiresDevice() {
        return false;
    }

    @Override
    protected void onContentReady(Bundle savedInstanceState) {

        setContentView(R.layout.faq_activity);

        setTitle(R.string.faq_title);

        // The default is true, so an intent that lacks this extra is treated as coming from
        // pairing and gets no options menu.
        isFromPairing = getIntent().getBooleanExtra("EXTRA_IS_FROM_PAIRING", true);
        TextBundleManager.setTextWithClickListener((TextView) findViewById(R.id.faq_desc), R.string.faq_desc, null);

        View manualTutorial = findViewById(R.id.faq_manual);
        ImageView manualIcon = (ImageView)manualTutorial.findViewById(R.id.faq_group_expandable_indicator);
        // The arrow drawable is picked by layout direction, so in right-to-left locales it points
        // toward the reading direction's end.
        manualIcon.setImageResource(Language2.isRtl(this) ? R.drawable.ico_event_arrow : R.drawable.ico_event_arrow_right);
        manualTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FaqActivity.this, TutorialSlideShow.class));
            }
        });

        faqList = (ExpandableListView) findViewById(R.id.faq_list);
        // Starts as an empty array so the adapter still gets a non-null array when parsing throws
        // below.
        FAQ[] faqs = new FAQ[0];
        try {

            // If the stored value is not a String, the cast throws ClassCastException. Gson throws
            // on malformed JSON. Both are caught by the handler below.
            faqs = parseFaqs((String)TextBundleManager.getInstance().getOriginalText(5569));

        } catch (Exception e) {
            LogWriter.logExceptionTag(Level.SEVERE,"Unable to parse FAQs received from TextBundle", e, "FaqActivity");
        }

        faqList.setAdapter(new FaqAdapter(faqs));
        
        Analytics.getInstance().screenCreated("Help Screen");

    }

    /**
     * Returns an empty array for null input and for a null result from Gson, for example the
     * literal JSON null. Input such as [{"q":"Why?","a":"Because"}] gives one FAQ with question
     * "Why?" and answer "Because".
     */
    private FAQ[] parseFaqs(String fromJson) {
        if (fromJson == null)
            return new FAQ[0];

        // With this option Gson fills only fields marked @Expose, so any other field in FAQ stays
        // at its initializer.
        final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // The TypeToken subclass carries the array type at runtime, which Gson needs to know what
        // to build.
        final Type arrayType = new TypeToken<FAQ[]>(){}.getType();
        final FAQ[] parsed = gson.fromJson(fromJson, arrayType);
        return parsed != null ? parsed : new FAQ[0];
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false keeps the menu from being displayed.
        if (isFromPairing)
            return false;

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * One entry of the JSON array, read from keys "q" and "a". A missing key leaves the field
     * null.
     */
    private static class FAQ {

        @Expose
        @SerializedName("q")
        public String question = null;

        @Expose
        @SerializedName("a")
        public String answer = null;
    }

    private class FaqAdapter extends BaseExpandableListAdapter {
        private final FAQ[] faqs;
        /**
         * One FontManager is shared by all group rows. setExpanded changes its style just before
         * asking it for a typeface, so the two calls must stay in that order.
         */
        private final FontManager fontHelper = FontManager.fromStyle(getApplicationContext(), R.style.MainText);

        public FaqAdapter(FAQ[] faqs) {
            this.faqs = faqs;
        }

        @Override
        public CharSequence getChild(int groupPosition, final int childPosition) {
            // childPosition is ignored because getChildrenCount gives every group a single child.
            return faqs[groupPosition].answer;
        }

        @Override
        public CharSequence getGroup(int groupPosition) {
            return faqs[groupPosition].question;
        }

        @Override
        public long getChildId(int groupPosition, final int childPosition) {
            // Ids are not stable (see hasStableIds), so the group position alone is used.
            return groupPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            if (convertView == null) {
                convertView = PelraNoApp.getInstance2().getInflater(FaqActivity.this).inflate(R.layout.faq_item, null);
            }

            final CharSequence child = getChild(groupPosition, childPosition);
            final String childText = child.toString();

            // Right-to-left mark keeps the answer aligned in RTL locales
            final String htmlString = Language2.isRtl(FaqActivity.this) ? "\u200F"+childText : childText;

            TextView contentText = (TextView) convertView;
            // Newlines are turned into <br/> because HTML parsing would collapse them. For example
            // "a\nb" becomes "a<br/>b" and is shown on two lines.
            contentText.setText(HtmlCompat.getImpl().toSpanned(htmlString.replaceAll("\n", "<br/>"), 0));

            // Makes links inside the rendered answer respond to taps.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each question has exactly one child row, its answer.
            return 1;
        }

        @Override
        public int getGroupCount() {
            return faqs.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = PelraNoApp.getInstance2().getInflater(FaqActivity.this).inflate(R.layout.faq_group_item,
                        null);
                // The holder is stored in the tag so recycled rows skip the findViewById lookups.
                convertView.setTag(new GroupViewHolder(convertView));
            }

            GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
            holder.setGroupTitle(getGroup(groupPosition));
            holder.setExpanded(isExpanded);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, final int childPosition) {
            // Answer rows cannot be selected. Links in them still work through the movement method
            // set in getChildView.
            return false;
        }

        private class GroupViewHolder {
            final View itemView;
            final TextView titleView;
            final ImageView indicatorView;

            public GroupViewHolder(View convertView) {
                itemView = convertView;
                titleView = (TextView) convertView.findViewById(R.id.faq_group_title);
                indicatorView = (ImageView) convertView.findViewById(R.id.faq_group_expandable_indicator);
            }

            public void setExpanded(boolean isExpanded) {
                try {
                    // The drawable is loaded again on every call. setState then selects the
                    // matching item, and getCurrent returns that item for use as the row
                    // background. If the resource is not a StateListDrawable, the cast throws. The
                    // background and font change are then skipped, but the selected flags below
                    // are still set.
                    StateListDrawable bg = (StateListDrawable) getResources().getDrawable(R.drawable.faq_title_bg);
                    bg.setState(isExpanded ? new int[] {android.R.attr.state_selected} : new int[] {-android.R.attr.state_active});
                    itemView.setBackground(bg.getCurrent());
                    // Expanded rows get a bold title and collapsed rows a normal one. The style is
                    // set on the shared fontHelper immediately before getTypeface reads it.
                    fontHelper.setTypefaceStyle(isExpanded ? Typeface.BOLD : Typeface.NORMAL);
                    titleView.setTypeface(fontHelper.getTypeface(getAssets()));
                } catch (ClassCastException ignored) {

                }
                // Setting the selected state lets the title's and indicator's own state-dependent
                // resources show whether the group is expanded.
                titleView.setSelected(isExpanded);
                indicatorView.setSelected(isExpanded);
            }

            public void setGroupTitle(CharSequence title) {
                titleView.setText(title);
            }
        }
    }
}
