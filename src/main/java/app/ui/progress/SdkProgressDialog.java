package app.ui.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.lorvimex.tds.sdk.R;

/**
 * Диалог индикатора загрузки.
 */
public final class SdkProgressDialog extends ProgressDialog {

    /**
     * Иконка индикатора загрузки.
     */
    public Drawable icon;

    /**
     * Надпись индикатора загрузки.
     */
    public CharSequence title;

    /**
     * Момент показа индикатора загрузки (в мс).
     */
    public long showTime;

    /**
     * Диалог закрыт. Поле нужно, чтобы гарантировать, что метод {@link #dismiss()}
     * выполнится один раз на каждый показ; {@link #show()} сбрасывает его.
     */
    public volatile boolean dismissed;

    /**
     * Конструктор класса.
     * @param context см. {@link ProgressDialog#ProgressDialog(Context, int)}
     * @param themeResId см. {@link ProgressDialog#ProgressDialog(Context, int)}
     */
    public SdkProgressDialog( Context context, int themeResId )
    {
        super( context, themeResId );
    }

    /**
     * Задает иконку индикатору загрузки.
     * @param icon иконка индикатора загрузки.
     */
    public void setIcon(Drawable icon)
    {
        // Only stored here and applied in show(), so it must be set before show() to appear.
        this.icon = icon;
    }

    /**
     * Задает надпись индикатора загрузки.
     * @param title надпись индикатора загрузки.
     */
    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    /**
     * Отображает индикатор загрузки.
     */
    @Override
    public void show()
    {
        // ProgressDialog builds its own content while first showing. Setting the layout afterwards
        // replaces that content.
        super.show();
        dismissed = false;

        // Задаем разметку диалогу с анимированным индикатором загрузки и текстом внутри
        setContentView(R.layout.progress_dialog_layout);

        // Задаем текст внутри диалога с анимированным индикатором загрузки
        if(title != null) {
            final TextView text = findViewById(R.id.sdk_progress_text);
            if(text != null) {
                text.setVisibility(View.VISIBLE);
                text.setText(title);
            }
        }

        // Задаем изображение внутри диалога с анимированным индикатором загрузки
        if (icon != null) {
            final ImageView imageView = findViewById(R.id.sdk_progress_image);
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(icon);
            }
        }

        // Wall-clock time in milliseconds, taken after the views are filled.
        showTime = System.currentTimeMillis();
    }

    /**
     * Скрывает индикатор загрузки.
     */
    @Override
    public void dismiss() {
        // Гарантия, что диалог закрывается один раз
        if( dismissed ) return;
        // The flag is set before the isShowing check. A later call is ignored until show() runs
        // again. volatile makes the flag visible to other threads.
        dismissed = true;

        if( isShowing() ) super.dismiss();
    }
}
