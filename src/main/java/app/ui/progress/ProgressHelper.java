package app.ui.progress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import ru.lorvimex.tds.sdk.R;

/**
 * Отвечает за показ индикатора загрузки.
 */
public final class ProgressHelper {

    /**
     * Размытый фон активити запроса на подтверждение платежа.
     */
    public static Bitmap backgroundBitmap;

    /**
     * Диалог индикатора загрузки.
     */
    public ThemedProgressDialog dialog;

    /**
     * Простая реализация диалога, задающая ему тему.
     */
    public static class ThemedProgressDialog extends Dialog
    {
        /**
         * Конструктор.
         * @param context контекст, в котором диалог отобразится.
         */
        public ThemedProgressDialog(Context context) {
            super(context, R.style.SdkProgressViewTheme);
        }
    }

    /**
     * Отображает индикатор загрузки.
     * @param context контекст активити, в которой отображается индикатор.
     * @param backgroundBitmap размытый фон активити. Если <code>null</code>, используется ранее переданный фон.
     * @return показанный диалог.
     */
    public Dialog show(Context context, @Nullable final Bitmap backgroundBitmap) {

        final Activity activity = (Activity) context;

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.progress_view_layout, null);

        // A non-null bitmap replaces the shared static background. A null one keeps whatever an
        // earlier call stored, so a failed capture still shows the last blurred background.
        if(backgroundBitmap != null) {
            ProgressHelper.backgroundBitmap = backgroundBitmap;
        }

        // The static field outlives any single activity, so it may hold a background stored by an
        // earlier show.
        if(ProgressHelper.backgroundBitmap != null) {
            ImageView image = view.findViewById(R.id.backgroundImage);
            if(image != null) {
                image.setImageBitmap(ProgressHelper.backgroundBitmap);
            }
        }

        // Each call creates a new dialog and overwrites the field. The previous dialog is not
        // dismissed here.
        dialog = new ThemedProgressDialog(context);
        // Back presses and taps outside do not close the dialog; only dismiss does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        dialog.show();

        return dialog;
    }
}
