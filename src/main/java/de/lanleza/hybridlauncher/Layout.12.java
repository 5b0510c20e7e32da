package de.lanleza.hybridlauncher;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import de.lanleza.hybridlauncher_lite.R;
import java.io.File;
import java.io.ObjectInputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Layout extends ViewGroup
{
    HybridLauncher parent = null;
    LayoutContainer container = null;
    Workspace workspace;
    Quickbar quickbar;

    boolean grid;
    boolean locked;
    private int popup_last_view_type = -1;

    private boolean popup_menu;
    private PopupWindow popup = null;
    private Drawable empty_drawable = new BitmapDrawable();
    private int popup_gap_x;
    private int popup_gap_y;

    NinePatchDrawable dynamic_indicator_top = null;
    NinePatchDrawable dynamic_indicator_bottom = null;
    NinePatchDrawable dynamic_indicator_left = null;
    NinePatchDrawable dynamic_indicator_right = null;
    Rect dynamic_indicator_top_bounds = new Rect();
    Rect dynamic_indicator_bottom_bounds = new Rect();
    Rect dynamic_indicator_left_bounds = new Rect();
    Rect dynamic_indicator_right_bounds = new Rect();
    int dynamic_indicator_width;
    int dynamic_indicator_length;

    boolean swap = false;
    int width, height;
    int background_color = Color.TRANSPARENT;
    private Rect background_image_intrinsics = new Rect(0, 0, 1, 1);
    private Rect background_image_bounds = new Rect(0, 0, 0, 0);
    private Bitmap background_image = null;
    Item item_bind;
    boolean pseudo;
    private boolean loading = false;

    Drawable grid_indicator = null;
    Rect edge_bounds = new Rect();

    boolean ims = true;
    boolean ims_grid = true;
    int ims_grid_tiles_x = 0;
    int ims_grid_tiles_y = 0;
    Paint ims_paint = new Paint();
    int ims_color_indicator_grid = 0xEEFEFE14;
    int ims_tile_pw = 0;
    int ims_tile_ph = 0;
    int ims_tile_pw_h = 0;
    int ims_tile_ph_h = 0;
    final ArrayList<Line> ims_lines = new ArrayList<>();

    List<Item> items = Collections.synchronizedList(new ArrayList<>());
    List<Item> item_loading_queue = null;
    float dynamic_direction_x = 0f;
    float dynamic_direction_y = 0f;
    int dynamic_item_left = 0, dynamic_item_top = 0, dynamic_item_right = 0, dynamic_item_bottom = 0;
    int dragging_item_middle_x = 0, dragging_item_middle_y = 0;

    void ShowPopup()
    {
        if (item_bind != null && popup == null)
        {
            int type = popup_last_view_type;
            if (popup_last_view_type == -1)
            {
                // With no remembered view type, type 1 is used for items that seem to be files and
                // 0 otherwise.
                if (item_bind.SeemsFile()) type = 1;
                else type = 0;
            }

            ShowPopup(type);
        }
    }

    void ShowPopup(int type)
    {
        // The popup == null check keeps a second popup from opening while one is shown.
        if (item_bind != null && popup == null)
        {
            popup = new PopupWindow(Utilities.context);

            popup.setBackgroundDrawable(empty_drawable);

            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setTouchable(true);
            popup.setFocusable(false);
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean consumed = false;
                    // Touches outside the popup are passed to this layout and consumed, so the
                    // layout still sees them while the popup stays open.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                    {
                        dispatchTouchEvent(event);
                        consumed = true;
                    }

                    return consumed;
                }
            });

            final View popup_view = ShowPopupEntries(type);
            popup.setContentView(popup_view);

            int pw, ph, px, py, sx, sy, imx, imy, ix, iy, iw, ih;

            popup_view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Measures with no size limit so pw and ph hold the popup's natural size before they
            // are clamped to the free space.
            popup_view.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED));
            pw = popup_view.getMeasuredWidth();
            ph = popup_view.getMeasuredHeight();

            sx = item_bind.view_parent.getScrollX();
            sy = item_bind.view_parent.getScrollY();

            if (swap)
            {
                int il = item_bind.GetLeft();
                int ir = item_bind.GetRight();
                item_bind.GetBottom();

                int left_space = il - sx;
                int right_space = width - il + sx;

                // In swapped orientation the popup is placed beside the item, on the side with
                // more room.
                if (left_space < right_space)
                {
                    px = ir - sx + popup_gap_y;
                } else
                {
                    px = il - sx - popup_gap_x - pw;
                }

                if (px < popup_gap_x) px = popup_gap_x;
                else if (width - px - pw < popup_gap_x)
                {
                    px = width - pw - popup_gap_x;
                }

                // A popup taller than the layout minus two gaps is pinned at the top gap and
                // shortened to fit.
                if (popup_gap_y * 2 + ph > height)
                {
                    py = popup_gap_y;
                    ph = height - popup_gap_y * 2;
                } else
                {
                    imy = item_bind.GetMiddleY() - sy;
                    py = imy - ph / 2;

                    if (py < popup_gap_y) py = popup_gap_y;
                    else if (height - py - ph < popup_gap_y)
                            py = height - ph - popup_gap_y;

                    // The clamped position is mirrored vertically as height - py.
                    py = height - py;
                }
            } else
            {
                ix = item_bind.GetX();
                iy = item_bind.GetY();
                iw = item_bind.width;
                ih = item_bind.height;

                // Quickbar item coordinates are relative to the quickbar, which sits below the
                // workspace, so the workspace height is added.
                if (item_bind.view_parent == quickbar) iy += workspace.GetHeight();

                // Full item height: icon height, 5 px padding above and below, plus the label's
                // measured height.
                int item_full_height = ih + 2 * 5 + item_bind.text_name.getMeasuredHeight();

                int above_space = iy - sy;
                int below_space = height - iy - item_full_height + sy;

                // The popup goes on the side with more room, and its height is cut to that room
                // minus a gap at each end.
                if (above_space < below_space)
                {
                    int tmp_h = below_space - popup_gap_y * 2;
                    py = iy - sy + item_full_height + popup_gap_y;
                    if (ph > tmp_h) ph = tmp_h;
                } else
                {
                    int tmp_h = above_space - popup_gap_y * 2;
                    if (ph > tmp_h)
                    {
                        ph = tmp_h;
                        py = popup_gap_y;
                    } else py = iy - sy - popup_gap_y - ph;
                }

                imx = ix + iw / 2 - sx;

                px = imx - pw / 2;
                if (px < popup_gap_x) px = popup_gap_x;
                else if (width - px - pw < popup_gap_x)
                {
                    px = width - pw - popup_gap_x;
                }

                // Keeps the popup one gap from the top and clear of the quickbar at the bottom.
                if (py < popup_gap_y) py = popup_gap_y;
                else if (height - py - ph < popup_gap_y + quickbar.GetHeight())
                {
                    py = height - ph - popup_gap_y - quickbar.GetHeight();
                }
            }

            int[] view_pos = new int[2];
            getLocationOnScreen(view_pos);

            popup.setAnimationStyle(R.style.PopupAnimation);

            popup.setWidth(pw);
            popup.setHeight(ph);

            // px and py are relative to this layout, so the layout's screen position is added.
            // Gravity 0 makes them plain offsets.
            popup.showAtLocation(this, 0, view_pos[0] + px, view_pos[1] + py);
            popup_menu = true;
        }
    }

    void DismissPopup()
    {
        popup_menu = false;
        if (popup != null) popup.dismiss();
        // Clearing popup lets ShowPopup open a new one. postInvalidate may be called from any
        // thread.
        popup = null;

        postInvalidate();
    }

    void SetContainer(LayoutContainer layout_container)
    {
        container = layout_container;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The background is drawn only when no container is set.
        if (container == null)
        {
            DrawBackground(canvas);
        }

        if (grid) DrawGrid(canvas);
        else if (ims) DrawIMS(canvas);

        super.onDraw(canvas);

        // Indicators are drawn after the children so they appear on top.
        DrawDynamicIndicators(canvas);
    }

    void DrawGrid(Canvas canvas)
    {
        if (item_bind != null && grid)
        {
            int gpw = GetGridPixelWidth();
            // Returns on a zero grid width so the divisions and modulos below never divide by
            // zero. gph is not checked.
            if (gpw == 0) return;
            int gph = GetGridPixelHeight();

            int sx = workspace.getScrollX();
            int sy = workspace.getScrollY();

            // One extra column and row cover the partly visible tile at the far edge.
            int cntx = workspace.GetWidth() / gpw + 1;
            int cnty = workspace.GetHeight() / gph + 1;

            // Java's % keeps the sign of the dividend. With gpw = 100, sx = 250 gives off_x = -50,
            // while sx = -30 gives 30, and the next line makes it -70, so the first marker always
            // starts at or left of the edge.
            int off_x = -(sx % gpw);
            int off_y = -(sy % gph);

            if (sx < 0) off_x -= gpw;
            if (sy < 0) off_y -= gph;

            for (int i = 0; i < cntx; i++)
            {
                for (int j = 0; j < cnty; j++)
                {
                    // Each 16x16 marker is centered on a grid intersection, hence the shift of 8.
                    int ix = i * gpw + off_x - 8;
                    int iy = j * gph + off_y - 8;
                    edge_bounds.set(ix, iy, ix + 16, iy + 16);
                    grid_indicator.setBounds(edge_bounds);
                    grid_indicator.draw(canvas);
                }
            }
        }
    }

    void DrawIMS(Canvas canvas)
    {
        if (item_bind != null && !grid)
        {
            if (ims_grid)
            {
                int sx = workspace.getScrollX();
                int sy = workspace.getScrollY();

                // ims_tile_pw and ims_tile_ph must be non-zero whenever ims_grid is set, or these
                // modulos throw.
                int off_x = -(sx % ims_tile_pw);
                int off_y = -(sy % ims_tile_ph);

                if (sx < 0) off_x -= ims_tile_pw;
                if (sy < 0) off_y -= ims_tile_ph;

                ims_paint.setColor(ims_color_indicator_grid);

                // Two extra lines cover the partial tiles at both edges, since lines sit half a
                // tile (ims_tile_pw_h) past each offset.
                for (int i = 0; i < ims_grid_tiles_x + 2; i++)
                {
                    float x = ims_tile_pw_h + off_x + ims_tile_pw * i;
                    canvas.drawLine(x, 0, x, height, ims_paint);
                }

                for (int j = 0; j < ims_grid_tiles_y + 2; j++)
                {
                    float y = ims_tile_ph_h + off_y + ims_tile_ph * j;
                    canvas.drawLine(0, y, width, y, ims_paint);
                }
            }

            for (Line line : ims_lines)
            {
                // Each line is updated before it is drawn, so its position and color are
                // recomputed on every frame.
                line.Update();

                ims_paint.setColor(line.color);
                canvas.drawLine(line.x0, line.y0, line.x1, line.y1, ims_paint);
            }
        }
    }

    void DrawBackground(Canvas canvas)
    {
        canvas.drawColor(background_color);

        // Maps the intrinsics rect of the bitmap onto background_image_bounds. Both rects start as
        // placeholders until an image is set.
        if (background_image != null) canvas.drawBitmap(background_image, background_image_intrinsics, background_image_bounds, null);
    }

    void DrawDynamicIndicators(Canvas canvas)
    {
        if (workspace.CanScroll())
        {
            float abs_dir_x = Math.abs(dynamic_direction_x);
            float abs_dir_y = Math.abs(dynamic_direction_y);

            // Indicator length scales with the drag direction: a length of 200 with a direction of
            // -0.5 gives 100.
            int dynamic_indicator_lr_length = (int) (dynamic_indicator_length * abs_dir_x);
            int dynamic_indicator_tb_length = (int) (dynamic_indicator_length * abs_dir_y);

            int dynamic_indicator_tb_left;
            // The top/bottom indicator is centered on the dragged item's left or right edge in the
            // direction of motion, or on its middle when there is no horizontal motion.
            if (dynamic_direction_x < 0) dynamic_indicator_tb_left = dynamic_item_left - dynamic_indicator_tb_length / 2;
            else if (dynamic_direction_x > 0) dynamic_indicator_tb_left = dynamic_item_right - dynamic_indicator_tb_length / 2;
            else dynamic_indicator_tb_left = dragging_item_middle_x - dynamic_indicator_tb_length / 2;
            int dynamic_indicator_tb_right = dynamic_indicator_tb_left + dynamic_indicator_tb_length;

            int dynamic_indicator_lr_top;
            if (dynamic_direction_y < 0) dynamic_indicator_lr_top = dynamic_item_top - dynamic_indicator_lr_length / 2;
            else if (dynamic_direction_y > 0) dynamic_indicator_lr_top = dynamic_item_bottom - dynamic_indicator_lr_length / 2;
            else dynamic_indicator_lr_top = dragging_item_middle_y - dynamic_indicator_lr_length / 2;
            int dynamic_indicator_lr_bottom = dynamic_indicator_lr_top + dynamic_indicator_lr_length;

            // Only one side per axis is drawn, and none when the direction is 0. The matching
            // drawable must be set whenever the workspace can scroll.
            if (dynamic_direction_x < 0)
            {
                dynamic_indicator_left_bounds.set(0, dynamic_indicator_lr_top, dynamic_indicator_width, dynamic_indicator_lr_bottom);
                dynamic_indicator_left.setBounds(dynamic_indicator_left_bounds);
                dynamic_indicator_left.draw(canvas);
            } else if (dynamic_direction_x > 0)
            {
                dynamic_indicator_right_bounds.set(width - dynamic_indicator_width, dynamic_indicator_lr_top, width, dynamic_indicator_lr_bottom);
                dynamic_indicator_right.setBounds(dynamic_indicator_right_bounds);
                dynamic_indicator_right.draw(canvas);
            }

            if (dynamic_direction_y < 0)
            {
                dynamic_indicator_top_bounds.set(dynamic_indicator_tb_left, 0, dynamic_indicator_tb_right, dynamic_indicator_width);
                dynamic_indicator_top.setBounds(dynamic_indicator_top_bounds);
                dynamic_indicator_top.draw(canvas);
            } else if (dynamic_direction_y > 0)
            {
                dynamic_indicator_bottom_bounds.set(dynamic_indicator_tb_left, height - dynamic_indicator_width, dynamic_indicator_tb_right, height);
                dynamic_indicator_bottom.setBounds(dynamic_indicator_bottom_bounds);
                dynamic_indicator_bottom.draw(canvas);
            }
        }
    }

    public static class NoParentException extends Exception
    {
        public NoParentException()
        {
        }

        public NoParentException(String s)
        {
            super(s);
        }
    }

    public static class StringWrapper
    {
        String string = null;

        StringWrapper()
        {
        }

        StringWrapper(String s)
        {
            string = s;
        }
    }

    public static class LoadItemRunnable implements Runnable
    {
        Layout layout;
        LoadingTask task;
        int t_from, t_to, t_process;
        ArrayList<int[]> t_jobs;

        public LoadItemRunnable(Layout l, LoadingTask ltask, int from_index, int to_index, int process_index, ArrayList<int[]> job_list)
        {
            layout = l;
            task = ltask;
            t_from = from_index;
            t_to = to_index;
            t_process = process_index;
            t_jobs = job_list;
        }

        @Override
        public void run()
        {
            Utilities.CLog("process [" + t_process + "] inited");
            int i = t_from;
            while (i < t_to)
            {
                // each job holds the item's offset and length within the layout content
                int[] got = t_jobs.get(i);

                Utilities.CLog("process [" + t_process + "] parsing item " + i + " from content offset " + got[0] + " and length: " + got[1]);
                // The binary path ignores the offsets in got and reads the next item from the
                // shared stream, so items must be parsed in stream order.
                if (task.binary) layout.ParseBinaryLayoutItem(task.obin);
                else layout.ParseLayout(task.content, 2, false, got[0], got[1]);

                // progress is shared by every runnable of the task, so the increment happens under
                // progress_lock.
                synchronized (task.progress_lock)
                {
                    task.IncrementProgress(task.increment_per_item);
                    i++;
                }
            }
        }
    }

    public class LoadFileItemRunnable implements Runnable
    {
        ArrayList<File> t_jobs;
        int t_from, t_to, t_process;
        int[][] t_pos;
        LoadingTask task;

        public LoadFileItemRunnable(LoadingTask ltask, int from_index, int to_index, int process_index, ArrayList<File> job_list, int[][] job_pos)
        {
            task = ltask;
            t_from = from_index;
            t_to = to_index;
            t_process = process_index;
            t_jobs = job_list;
            t_pos = job_pos;
        }

        @Override
        public void run()
        {
            Utilities.CLog("process [" + t_process + "] inited - doing count: " + (t_to - t_from));
            File file;
            for (int i = t_from; i < t_to; i++)
            {
                file = t_jobs.get(i);

                Utilities.CLog("process [" + t_process + "] creating file item " + i);
                // Created items go to item_loading_queue, which exists only between onPreExecute
                // and End.
                CreateItemFromFile(file, true, t_pos[i], item_loading_queue);

                // task may be null, in which case no progress is reported.
                if (task != null) synchronized (task.progress_lock)
                {
                    task.IncrementProgress(task.increment_per_file);
                }
            }
        }
    }


    public static class FileComparator implements Comparator<File>
    {
        @Override
        public int compare(File o1, File o2)
        {
            // Directories sort before files, and names compare without regard to case.
            if (o1.isDirectory() && !o2.isDirectory()) return -1;
            else if (!o1.isDirectory() && o2.isDirectory()) return +1;

            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    private class LoadingTask extends AsyncTask<Object, Double, Boolean>
    {
        ProgressDialog loading_dialog = null;
        Object progress_lock = new Object();

        boolean binary = false;
        byte[] content = null;
        ObjectInputStream obin = null;

        double progress = 0.0d, increment_per_item = 0d, increment_per_file = 0d;

        @SuppressLint("NewApi")
        void ShowDialog()
        {
            if (Utilities.ReadPreference(Boolean.class, "general_loading_dialog"))
            {
                DismissDialog();

                loading_dialog = new ProgressDialog(Utilities.context);
                loading_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                loading_dialog.setMessage(Utilities.res.getString(R.string.loading_dialog_message));
                loading_dialog.setCancelable(false);
                loading_dialog.setIndeterminate(false);
                loading_dialog.setMax(100);
                loading_dialog.setProgress(0);
                // Returning true consumes every key, including back. Together with
                // setCancelable(false), the dialog cannot be closed by the user.
                loading_dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event)
                    {
                        return true;
                    }
                });

                if (Utilities.version_int >= Build.VERSION_CODES.HONEYCOMB)
                {
                    // A null number format hides the count text and shows only the percentage.
                    // These setters need API 11.
                    loading_dialog.setProgressNumberFormat(null);
                    loading_dialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
                }

                loading_dialog.show();
            }
        }

        void UpdateDialog(double progress)
        {
            if (loading_dialog != null)
            {
                // progress is a fraction from 0 to 1: 0.2 with a max of 100 shows 20.
                loading_dialog.setProgress((int) (loading_dialog.getMax() * progress));
            }
        }

        void DismissDialog()
        {
            if (loading_dialog != null)
            {
                try
                {
                    loading_dialog.dismiss();
                    // loading_dialog is only cleared when dismiss succeeds.
                    loading_dialog = null;
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            ShowDialog();

            // Variables are reset while holding the items lock, since items is also used from
            // other threads.
            synchronized (items)
            {
                ResetVariables();
            }

            // The queue is created here on the UI thread, before doInBackground fills it.
            item_loading_queue = Collections.synchronizedList(new ArrayList<Item>());
        }

        void End()
        {
            parent.UpdateMenu();
            DismissDialog();

            // End runs on both cancel and normal completion, so the queue is dropped either way.
            item_loading_queue = null;
        }

        @Override
        protected void onCancelled()
        {
            End();
        }

        @Override
        protected Boolean doInBackground(Object... params)
        {
            {
                content = LoadLayoutFile();

                Utilities.CLog("loading layout general and getting items offsets in content");
                ArrayList<int[]> item_offsets = LoadLayoutGeneral(this);

                // Fixed milestones take progress to 0.2. The remaining 0.8 is split between items
                // and files, and the end sets 1.0.
                PublishProgress(0.05d);

                Utilities.CLog("processing layout general");
                InitDesktop(false);

                PublishProgress(0.1d);

                int files_to_add_count = GetFilesToAddCount();

                PublishProgress(0.2d);

                // pseudo is cleared only when a layout file was actually read.
                if (content != null) pseudo = false;

                double item_total_progress = 0.8d;

                int c = item_offsets == null ? 0 : item_offsets.size();
                // c and files_to_add_count are both ints, so this ratio is an int quotient: 10
                // items and 4 files give 2, not 2.5.
                double increment_item_file_balance = c / (files_to_add_count < 1 ? 1 : files_to_add_count);

                if (item_offsets != null && c > 0)
                {
                    // Turns the ratio b into b / (1 + b). A ratio of 2 gives 2/3, so the item pool
                    // here is 2/3 of 0.8, about 0.53.
                    increment_item_file_balance /= 1d + increment_item_file_balance;
                    double progress_item_pool = increment_item_file_balance * item_total_progress;
                    increment_per_item = item_total_progress / (double) c;
                    if (files_to_add_count < 1) files_to_add_count = 1;
                    increment_per_file = (item_total_progress - progress_item_pool) / (double) files_to_add_count;

                    // split the items evenly over the load processes, the last ones take the remainder
                    int i, q = c / Utilities.load_threads, r = c % Utilities.load_threads, processes = Utilities.load_threads - r, from = 0, to;

                    Utilities.CLog("processes: " + Utilities.load_threads + " items: " + c);

                    for (i = 0; i < Utilities.load_threads; i++)
                    {
                        c = q + (i >= processes ? 1 : 0);
                        to = from + c;
                        if (c > 0)
                        {
                            // run() is called directly, so the slices run one after another on
                            // this background thread.
                            new LoadItemRunnable(Layout.this, this, from, to, i, item_offsets).run();
                        }
                        from += c;
                    }

                    Utilities.CLog("waiting for item processing threads to finish");
                } else
                {
                    increment_per_item = 0d;
                    increment_per_file = item_total_progress / (double) files_to_add_count;
                }
            }

            {
                Utilities.CLog("checking items");
                CheckFiles(this, GetFilesToAdd(item_loading_queue));

                PublishProgress(1.0d);
            }

            return true;
        }

        void PublishProgress(double prog)
        {
            progress = prog;
            publishProgress(progress);
        }

        void IncrementProgress(double by)
        {
            progress += by;
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Double... values)
        {
            super.onProgressUpdate(values);
            UpdateDialog(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            workspace.ApplyTemporaryScroll();
            parent.UpdateMenuLock(locked);
            Utilities.CLog("adding items from item_loading_queue");
            // Queued items are added on the UI thread only after all loading work has finished.
            ProcessItemLoadingQueue();
            Utilities.CLog("processing items");
            ProcessLoadedItems();
            loading = false;
            Utilities.CLog("---------------- loading finished ----------------");
            UpdateWallpaperParallax(true);
            requestLayout();
            End();

            try
            {
                // The stream is closed last because the binary item parsing reads from it during
                // loading.
                if (obin != null) obin.close();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
