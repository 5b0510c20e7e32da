/*
 * First-run setup activity that shows a swipeable series of fragment pages for choosing language,
 * screen orientation, home folder, grid and default layout, saving each choice to preferences as
 * soon as a spinner or the folder dialog changes it. Pages are anonymous fragments built in
 * CreatePages and served by a fragment pager adapter. Their previous, next and finish buttons
 * reach the activity through PageHelper's static reference, which Init sets before any page is
 * created. The activity result stays RESULT_CANCELED until a finish button sets RESULT_CONFIGURED
 * and closes it.
 */
package de.lanleza.hybridlauncher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.lanleza.hybridlauncher_lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Intro extends FragmentActivity
{
    private ViewPager pager = null;
    private PagerAdapter pager_adapter = null;
    private DotViewPagerIndicator pager_indicator = null;

    /**
     * Result code a caller can compare against to learn that setup ended through a finish button,
     * not by leaving the activity another way.
     */
    public static final int RESULT_CONFIGURED = 421337;

    /**
     * Starts at -1 so the spinner's first selection callback, which reports position 0, still
     * applies that locale.
     */
    int language_selection_last = -1;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        // Utilities must be ready before Init, because Init and every page read its resources,
        // wallpaper manager, display metrics and typefaces.
        Utilities.Initialize(this);
        Init();
    }

    void Init()
    {
        // PageHelper's button handlers call back through a static reference, which must point at
        // this activity before any page button is used.
        PageHelper.Init(this);
        // Result stays RESULT_CANCELED unless the finish button sets RESULT_CONFIGURED.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.intro);

        // Requests a wallpaper twice the screen width, which gives IntroViewPager room to shift it
        // sideways as pages scroll.
        Utilities.wallpaper_manager.suggestDesiredDimensions(Utilities.display_metrics.widthPixels*2, Utilities.display_metrics.heightPixels);

        pager_indicator = (DotViewPagerIndicator) findViewById(R.id.pager_indicator);

        // The layout's pager must be an IntroViewPager, or this cast throws.
        pager = (IntroViewPager) findViewById(R.id.pager);
        List<Fragment> pages = CreatePages(pager);
        pager_adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), pages);
        pager.setAdapter(pager_adapter);
        // The indicator is the pager's page change listener, so it tracks swipes and button-driven
        // page changes alike.
        pager.setOnPageChangeListener(pager_indicator);

        pager_indicator.SetViewPager(pager);
        pager_indicator.SetDotSizeDp(5);
        pager_indicator.SetCutAtDot(5);
    }

    /**
     * Builds the pages in swipe order; the pager is captured so the language listener can rebuild
     * the pages after a locale change.
     */
    ArrayList<Fragment> CreatePages(final ViewPager pager)
    {
        ArrayList<Fragment> pages = new ArrayList<Fragment>();

        Fragment page_1 = new Fragment()
        {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state)
            {
                final View v = inflater.inflate(R.layout.intro_page_1, container, false);

                PageHelper.StyleTitle((TextView) v.findViewById(R.id.title));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message_2));
                PageHelper.InitNextButton((Button) v.findViewById(R.id.next), (ScrollView) v.findViewById(R.id.content));

                Spinner list = (Spinner) v.findViewById(R.id.language);

                // The values and titles arrays are parallel: the position chosen in the titles
                // spinner indexes values.
                final String[] values = Utilities.res.getStringArray(R.array.settings_general_language_values);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(Intro.this, R.array.settings_general_language_titles, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                list.setAdapter(adapter);
                // The spinner starts at the first entry, not at a stored language.
                list.setSelection(0);
                list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Only a change of position reapplies the locale; repeated callbacks for
                        // the position already applied do nothing.
                        if(language_selection_last != position)
                        {
                            Utilities.UpdateLocale(values[position]);
                            // Setting the same adapter again makes the pager drop and re-create
                            // its page views, so their text loads again under the new locale.
                            pager.setAdapter(pager.getAdapter());
                            language_selection_last = position;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }
                });

                LinearLayout social_twitter = (LinearLayout) v.findViewById(R.id.social_twitter);
                social_twitter.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Utilities.StartIntentFollowTwitter();
                    }
                });

                LinearLayout social_mail = (LinearLayout) v.findViewById(R.id.social_mail);
                social_mail.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Utilities.StartIntentFeedbackMail();
                    }
                });

                return v;
            }
        };

        Fragment page_2 = new Fragment()
        {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state)
            {
                final View v = inflater.inflate(R.layout.intro_page_2, container, false);

                PageHelper.StyleTitle((TextView) v.findViewById(R.id.title));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message));

                TextView message_2 = (TextView) v.findViewById(R.id.message_2);
                PageHelper.StyleMessage(message_2);

                String[] entries = Utilities.res.getStringArray(R.array.intro_page_2_feature_list);
                // Every entry is followed by one newline, and the span offsets below depend on
                // exactly this layout.
                String list = "";
                for(String e : entries)
                    list += e + "\n";

                SpannableString spanned_list = new SpannableString(list);
                // char_count is where the current entry starts in the joined text; each entry
                // moves it by its length plus one for the newline. With entries "ab" and "cde" the
                // text is "ab\ncde\n" and the spans cover 0 to 2 and 3 to 6.
                int char_count = 0;
                for(String e : entries)
                {
                    // The argument 20 is the gap between bullet and text, in pixels.
                    spanned_list.setSpan(new BulletSpan(20), char_count, char_count + e.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    char_count += e.length() + 1;
                }
                message_2.setText(spanned_list);

                PageHelper.InitPreviousButton((Button) v.findViewById(R.id.previous));
                PageHelper.InitNextButton((Button) v.findViewById(R.id.next), (ScrollView) v.findViewById(R.id.content));

                return v;
            }
        };

        Fragment page_3 = new Fragment()
        {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state)
            {
                final View v = inflater.inflate(R.layout.intro_page_3, container, false);

                PageHelper.StyleTitle((TextView) v.findViewById(R.id.title));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message_2));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message_3));
                PageHelper.InitPreviousButton((Button) v.findViewById(R.id.previous));
                PageHelper.InitNextButton((Button) v.findViewById(R.id.next), (ScrollView) v.findViewById(R.id.content));

                Spinner list = (Spinner) v.findViewById(R.id.screen_mode);

                Utilities.res.getStringArray(R.array.settings_general_language_values);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(Intro.this, R.array.intro_page_3_screen_mode, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Spinner position 1 stands for landscape and 0 for the other mode; the listener
                // writes back the same mapping.
                int def = Utilities.ReadPreference(Boolean.class, "appearance_default_orientation_landscape") ? 1 : 0;

                list.setAdapter(adapter);
                // The spinner is set to the stored value first, so its initial selection callback
                // saves back that same value.
                list.setSelection(def);
                list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        Utilities.SavePreference("appearance_default_orientation_landscape", position == 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }
                });

                final Button home_folder = (Button) v.findViewById(R.id.home_folder);
                // A mutable holder lets the final references captured by the listeners see the
                // latest chosen folder.
                final FileHolder home = new FileHolder();
                home.file = Utilities.GetHomeDirectory();
                home_folder.setText(Utilities.UniquePath(home.file));
                home_folder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The dialog opens at the folder chosen last. Call stores the picked
                        // folder in the holder, shows its path on the button and saves the same
                        // path; Cancel leaves all three unchanged.
                        FileDialog fd = new FileDialog(Intro.this, home.file, true, new Callable()
                        {
                            @Override
                            public void Call(File file)
                            {
                                home.file = file;
                                String path = Utilities.UniquePath(file);
                                home_folder.setText(path);
                                Utilities.SavePreference("general_home_directory", path);
                            }

                            @Override
                            public void Cancel()
                            {

                            }
                        });
                        fd.Show();
                    }
                });

                return v;
            }
        };

        Fragment page_4 = new Fragment()
        {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state)
            {
                final View v = inflater.inflate(R.layout.intro_page_4, container, false);

                PageHelper.StyleTitle((TextView) v.findViewById(R.id.title));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message_2));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message_3));
                PageHelper.InitPreviousButton((Button) v.findViewById(R.id.previous));
                // This page has a finish button in place of a next button.
                PageHelper.InitFinishButton((Button) v.findViewById(R.id.finish), (ScrollView) v.findViewById(R.id.content));

                TextView message_2_list = (TextView) v.findViewById(R.id.message_2_list);
                PageHelper.StyleMessage(message_2_list);

                String[] entries = Utilities.res.getStringArray(R.array.intro_page_4_message_2_list);
                String list = "";
                for(String e : entries)
                    list += e + "\n";

                SpannableString spanned_list = new SpannableString(list);
                int char_count = 0;
                for(String e : entries)
                {
                    spanned_list.setSpan(new BulletSpan(20), char_count, char_count + e.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    char_count += e.length() + 1;
                }
                message_2_list.setText(spanned_list);

                Spinner grid_mode = (Spinner) v.findViewById(R.id.grid_mode);

                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(Intro.this, R.array.intro_page_4_grid_options, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // The stored grid value is used directly as the spinner position, and the listener
                // saves the position, so the option array's order defines what each stored number
                // means.
                int def = Utilities.ReadPreference(Integer.class, "generate_default_layout_grid");

                grid_mode.setAdapter(adapter);
                grid_mode.setSelection(def);
                grid_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        Utilities.SavePreference("generate_default_layout_grid", position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }
                });

                Spinner generate_layout = (Spinner) v.findViewById(R.id.generate_layout);

                adapter = ArrayAdapter.createFromResource(Intro.this, R.array.intro_yes_no, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Position 0 maps to true and 1 to false, matching the save in the listener below.
                def = Utilities.ReadPreference(Boolean.class, "generate_default_layout") ? 0 : 1;

                generate_layout.setAdapter(adapter);
                generate_layout.setSelection(def);
                generate_layout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        Utilities.SavePreference("generate_default_layout", position == 0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }
                });

                return v;
            }
        };

        Fragment page_5 = new Fragment()
        {
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_instance_state)
            {
                final View v = inflater.inflate(R.layout.intro_page_5, container, false);

                PageHelper.StyleTitle((TextView) v.findViewById(R.id.title));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message));
                PageHelper.StyleMessage((TextView) v.findViewById(R.id.message_2));
                PageHelper.InitPreviousButton((Button) v.findViewById(R.id.previous));
                PageHelper.InitNextButton((Button) v.findViewById(R.id.next), (ScrollView) v.findViewById(R.id.content));
                PageHelper.InitFinishButton((Button) v.findViewById(R.id.finish), (ScrollView) v.findViewById(R.id.content));

                return v;
            }
        };

        // The order of these adds sets the swipe order, and the number of pages added sets the
        // adapter count used for paging and wallpaper offsets.
        pages.add(page_1);
        pages.add(page_2);
        pages.add(page_3);
        pages.add(page_4);

        return pages;
    }

    void NextPage()
    {
        // ViewPager clamps the index to the existing pages, so next on the last page and previous
        // on the first leave the page unchanged.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    void PreviousPage()
    {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        // Reports a menu without adding items to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return true;
    }

    /**
     * Every key event, back included, is reported as handled without calling super, so no key
     * reaches the activity's default handling or its views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        event.getAction();
        event.getKeyCode();

        return true;
    }

    /**
     * Serves a fixed list of fragments by position; the fragment manager keeps created fragments
     * and reattaches them when pages come back.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter
    {
        List<Fragment> list = null;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> l)
        {
            super(fm);
            list = l;
        }

        @Override
        public Fragment getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public int getCount()
        {
            return list.size();
        }
    }

    public static final class FileHolder
    {
        File file = null;
    }

    /**
     * Static helpers shared by all pages; intro must be set through Init before any button is
     * clicked, because the click handlers call it.
     */
    static final class PageHelper
    {
        static Intro intro = null;

        static void Init(Intro i)
        {
            intro = i;
        }

        static void StyleTitle(TextView v)
        {
            v.setTypeface(Utilities.roboto_thin);
        }

        static void StyleMessage(TextView v)
        {
            v.setTypeface(Utilities.roboto_light);
        }

        static void InitPreviousButton(Button b)
        {
            b.setTypeface(Utilities.roboto_light);
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    intro.PreviousPage();
                }
            });
        }

        /**
         * With a scroll view, a click first scrolls the page to its bottom and only a click made
         * at the bottom moves to the next page; without one, each click moves on at once.
         */
        static void InitNextButton(Button b, final ScrollView v)
        {
            b.setTypeface(Utilities.roboto_light);

            if(v == null)
            {
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        intro.NextPage();
                    }
                });
            }
            else
            {
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // A ScrollView holds one child, so the last child is the whole scrolled
                        // content.
                        View bottomView = v.getChildAt(v.getChildCount() - 1);
                        // Content height minus viewport height is the largest scroll offset. For
                        // content 1500 px tall in a 1000 px view, a click at scrollY 500 or more
                        // moves on; any earlier click jumps to the bottom. Content shorter than
                        // the view gives a negative limit, so the first click moves on.
                        if(v.getScrollY() >= (bottomView.getBottom() - bottomView.getTop() - v.getHeight()))
                            intro.NextPage();
                        else
                            v.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }

        /**
         * Same scroll-to-bottom rule as the next button, but reaching the bottom ends the setup.
         */
        static void InitFinishButton(Button b, final ScrollView v)
        {
            b.setTypeface(Utilities.roboto_light);

            if(v == null)
            {
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        intro.setResult(RESULT_CONFIGURED);
                        intro.finish();
                    }
                });
            }
            else
            {
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        View bottomView = v.getChildAt(v.getChildCount() - 1);
                        if(v.getScrollY() >= (bottomView.getBottom() - bottomView.getTop() - v.getHeight()))
                        {
                            // The result is set before finish so the caller receives
                            // RESULT_CONFIGURED.
                            intro.setResult(RESULT_CONFIGURED);
                            intro.finish();
                        }
                        else
                            v.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    }
}
