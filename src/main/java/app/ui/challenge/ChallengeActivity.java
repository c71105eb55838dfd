package app.ui.challenge;

import app.challenge.ChallengeCallback;
import app.challenge.ChallengeCallbackRegistry;
import app.log.LogLevel;
import app.log.Logger;
import app.transaction.TransactionClosedListener;
import app.transaction.TransactionImpl;
import app.transaction.TransactionReceiver;
import app.ui.progress.ProgressHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.emvco3ds.sdk.spec.UiCustomization;

import jp.wasabeef.blurry.Blurry;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkToolbarCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

/**
 * Базовый класс для Activity, отображающих запрос на подтверждение платежа пользователем.<p>
 * Отвечает за следующие аспекты:
 * <ul>
 *     <li>Извлечение данных для запроса на подтверждение платежа пользователем и настроек внешнего вида формы запроса.</li>
 *     <li>Реализация кастомизации внешнего вида панели инструментов.</li>
 *     <li>Логика отображения индикатора загрузки и перекрытие им контента с применением эффекта размытия.</li>
 *     <li>Логика закрытия формы запроса на подтверждение пользователем в ответ на сообщение о закрытии транзакции</li>
 * </ul>
 */
public abstract class ChallengeActivity extends AppCompatActivity implements TransactionClosedListener {

    /**
     * Объект для отображения индикатора загрузки.
     */
    public ProgressHelper progressHelper;

    /**
     * Коллбек запроса на подтверждение платежа пользователем, зарегистрированный для транзакции.
     */
    public ChallengeCallback challengeCallback;

    /**
     * Параметры визуальной кастомизации формы запроса на подтверждение платежа пользователем.
     */
    public SdkUiCustomization uiCustomization;

    /**
     * Приемник сообщений о закрытии транзакции.
     */
    public TransactionReceiver transactionReceiver;

    /**
     * Признак отображения индикатора загрузки (сохраняется при пересоздании активити).
     */
    public boolean progressViewShown;

    /**
     * Обрабатывает создание формы запроса на подтверждение платежа пользователем.<p>
     * Извлекает данные запроса и настроечный объект визуальной кастомизации.
     * @param savedInstanceState конфигурация Activity.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A new helper is made for each instance, but the background bitmap it uses is static and
        // shared.
        progressHelper = new ProgressHelper();

        final Intent intent = getIntent();

        if(savedInstanceState != null) {
            // Restores the flag so onResume shows the indicator again after recreation, for
            // example after a configuration change.
            progressViewShown = savedInstanceState.getBoolean("showProgressView");
        }

        ///////////////////////////////////////////////////////////////////////////
        // Получаем из интента идентификатор транзакции
        ///////////////////////////////////////////////////////////////////////////
        final String sdkTransactionId = intent.getStringExtra("sdkTransactionId");
        // Null, empty and whitespace-only ids all count as missing.
        if(sdkTransactionId == null || sdkTransactionId.trim().isEmpty()) {
            Logger.log(LogLevel.ERROR, "Parameter 'sdkTransactionId' not specified. Finishing activity.");
            finish();
            return;
        }

        ///////////////////////////////////////////////////////////////////////////
        // По идентификатору транзакции находим зарегистрированный коллбэк
        ///////////////////////////////////////////////////////////////////////////
        challengeCallback = ChallengeCallbackRegistry.getCallback(sdkTransactionId);
        if(challengeCallback == null) {
            Logger.log(LogLevel.ERROR, "Cannot find registered challenge data callback for transaction (sdkId:" + sdkTransactionId + "). Finishing activity.");
            finish();
            return;
        }

        // The receiver is bound to this transaction id and reports back through onClosed.
        transactionReceiver = new TransactionReceiver(sdkTransactionId, this);

        ///////////////////////////////////////////////////////////////////////////
        // Регистрируем приемник сообщений о закрытии транзакции
        ///////////////////////////////////////////////////////////////////////////
        LocalBroadcastManager.getInstance(this).registerReceiver(transactionReceiver,
                new IntentFilter(TransactionImpl.TRANSACTION_CLOSED_ACTION));

        ///////////////////////////////////////////////////////////////////////////
        // Опционально извлекаем параметры кастомизации внешнего вида интерфейса формы подтверждения задачи пользователем
        ///////////////////////////////////////////////////////////////////////////
        uiCustomization = (SdkUiCustomization) intent.getSerializableExtra("uiCustomization");

        ///////////////////////////////////////////////////////////////////////////
        // Скрываем экранную клавиатуру при открытии активити
        ///////////////////////////////////////////////////////////////////////////
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Отображает индикатор загрузки. При этом фиксирует текущую ориентацию экрана.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void showProgress() {

        // Set before showing, so onSaveInstanceState stores it and onResume shows the indicator
        // again.
        progressViewShown = true;

        int currentOrientation = getResources().getConfiguration().orientation;

        // Locks the current orientation so rotation does not recreate the activity while the
        // indicator is up. The sensor variants still allow the 180-degree flip. Any orientation
        // other than landscape, including undefined, locks portrait.
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The capture happens before the dialog appears, so the blur shows the form, not the
        // dialog. A null capture falls back to the previously stored background.
        progressHelper.show(this, captureBlurredBackground(this));
    }

    /**
     * Обрабатывает возвращение активити на первый план.<p>
     * Запрещает делать скриншоты при помощи кнопки печати экрана.
     * Отображает индикатор загрузки, если он был показан ранее.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(progressViewShown) {
            progressHelper.show(this, captureBlurredBackground(this));
        }
        // Applied on every resume. FLAG_SECURE blocks screenshots and blanks the window in the
        // recent-apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Скрывает индикатор загрузки и отрегистрирует приемник сообщений о закрытии транзакции.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if(progressHelper.dialog != null) {
            // Dismisses the dialog together with the destroyed window so it does not outlive it.
            progressHelper.dialog.dismiss();
        }

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transactionReceiver);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putBoolean("showProgressView", progressViewShown);
    }

    /**
     * Закрывает текущую форму с запросом на подтверждение платежа пользователем.<p>
     * Вызывается в ответ на приемник сообщений {@link #transactionReceiver}.
     */
    @Override
    public void onClosed() {
        // Unlike cancelChallenge, this does not notify the callback; the transaction is already
        // closed.
        finish();
    }

    /**
     * Создает кнопку прерывания транзакции (аутентификации) в панели инструментов формы запроса
     * на подтверждение платежа пользователем.
     * @param menu меню Activity.
     * @return допустимость создания кнопки прерывания транзакции (аутентификации).
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.challenge_menu, menu);

        final MenuItem cancelButtonMenuItem = menu.findItem(R.id.cancelTitleButton);
        if(cancelButtonMenuItem != null) {

            // Clicks on an action view do not reach onOptionsItemSelected, so the button needs its
            // own listener.
            final Button cancelButton = (Button) cancelButtonMenuItem.getActionView();

            cancelButton.setOnClickListener(view -> cancelChallenge());

            if(uiCustomization != null && uiCustomization.getToolbarCustomization() != null) {

                final SdkToolbarCustomization toolbarCustomization = (SdkToolbarCustomization) uiCustomization.getToolbarCustomization();

                if(toolbarCustomization.getButtonText() != null) {
                    // All-caps is turned off so the custom text appears exactly as given.
                    cancelButton.setAllCaps(false);
                    cancelButton.setText(toolbarCustomization.getButtonText());
                }

                // A transparent background lets the toolbar colour show through.
                cancelButton.setBackgroundColor(Color.TRANSPARENT);
                // Text is styled from the CANCEL button customization, not from the toolbar text
                // settings.
                styleTextView(cancelButton, (SdkTextCustomization) uiCustomization.getButtonCustomization(UiCustomization.ButtonType.CANCEL));
            }
        }

        return true;
    }

    /**
     * Поглощает нажатие кнопки прерывания транзакции (аутентификации) в панели инструментов.<p>
     * @param item выбранный пункт меню.
     * @return результат операции. <code>true</code> - нажатие поглощено. <code>false</code> -
     * в остальных случаях.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.cancelTitleButton) {
            cancelChallenge();
            return true;
        }

        // Other items, such as home, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Поглощает нажатие кнопки "Назад" телефона.<p>
     * Сообщает коллбеку об отмене задачи пользователем и закрывает текущую форму
     * с запросом на подтверждение платежа пользователем.
     */
    @Override
    public void onBackPressed() {
        // Back never uses the default behaviour. It always notifies the callback and then
        // finishes.
        cancelChallenge();
    }

    /**
     * Задает параметры визуальной кастомизации панели инструментов формы запроса на подтверждение платежа пользователем.
     * @see SdkToolbarCustomization
     */
    public void applyToolbarCustomization() {

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null && uiCustomization != null && uiCustomization.getToolbarCustomization() != null) {

            final SdkToolbarCustomization toolbarCustomization = (SdkToolbarCustomization) uiCustomization.getToolbarCustomization();
            // The header text replaces the title only when it is set.
            if(toolbarCustomization.getHeaderText() != null) {
                actionBar.setTitle(toolbarCustomization.getHeaderText());
            }

            if(toolbarCustomization.getBackgroundColor() != null) {
                // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException otherwise.
                int backgroundColor = Color.parseColor(toolbarCustomization.getBackgroundColor());
                actionBar.setBackgroundDrawable(new PaintDrawable(backgroundColor));
            }

            // Runs after the header text is set, so the styling applies to the final title.
            if(!toolbarCustomization.isTextCustomizationEmpty()) {
                actionBar.setTitle(styleText(actionBar.getTitle(), toolbarCustomization, Typeface.BOLD));
            }
        }
    }

    /**
     * Создает форматированный текст по переданным настройкам кастомизации на основе исходного текста и параметров форматирования текста из настроечного объекта.
     *
     * @see SdkTextCustomization
     * @param baseText исходный текст.
     * @param customization настройки кастомизации форматирования текста.
     * @param fontStyle стиль шрифта.
     * @return созданный форматированный текст.
     */
    public CharSequence styleText(final CharSequence baseText, SdkTextCustomization customization, final int fontStyle) {

        // Returns baseText unstyled when there is nothing to apply.
        if(baseText == null || customization == null || customization.isTextCustomizationEmpty()) return baseText;

        ColorStateList textColor = customization.getTextColor() != null
                ? ColorStateList.valueOf(Color.parseColor(customization.getTextColor()))
                : null;

        // A null font name keeps the default family.
        String fontName = customization.getTextFontName();
        // TextAppearanceSpan takes pixels. For example, size 16 at scaledDensity 2.0 gives 32 px,
        // and 15.5 at 1.5 gives 23.25, truncated to 23. A size of 0 or less keeps the text's own size.
        int textSize = customization.getTextFontSize() > 0 ? (int) (customization.getTextFontSize() * getResources().getDisplayMetrics().scaledDensity) : 0;

        SpannableString spannableString = new SpannableString(baseText);
        // The span covers the whole text. INCLUSIVE_INCLUSIVE also styles text later inserted at
        // either edge.
        spannableString.setSpan(new TextAppearanceSpan(fontName, fontStyle, textSize, textColor, null), 0, baseText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    /**
     * Применяет параметры форматирования текста к текстовым компонентам формы запроса на подтверждение платежа пользователем на основе данных настроечного объекта визуальной кастомизации.
     *
     * @see SdkTextCustomization
     */
    public void styleTextView(final TextView view, final SdkTextCustomization customization) {

        if(view == null || customization == null || customization.isTextCustomizationEmpty()) return;

        if(customization.getTextColor() != null) {
            view.setTextColor(Color.parseColor(customization.getTextColor()));
        }

        // Here the size is in sp and the framework scales it. Zero or negative sizes keep the
        // layout size.
        if(customization.getTextFontSize() > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, customization.getTextFontSize());
        }
    }

    /**
     * Создает размытый скриншот содержимого активити (компонента R.id.scrollView).
     * @param activity вызывающее активити.
     * @return размытый скриншот или <code>null</code> в случае ошибки.
     */
    public final Bitmap captureBlurredBackground(final Activity activity) {

        try {
            // The view is looked up on this activity; the parameter is only passed to Blurry.with.
            // A sampling of 2 halves the capture size before the radius-20 blur.
            return Blurry
                .with(activity)
                .radius(20)
                .sampling(2)
                .capture(findViewById(R.id.scrollView))
                .get();
        } catch(Exception ex) {
            // Any capture failure is logged without the exception and yields null.
            Logger.log(LogLevel.WARNING, "Unable to take screenshot of activity.");
        }

        return null;
    }

    /**
     * Сообщает коллбеку об отмене запроса и закрывает текущую форму.
     */
    public final void cancelChallenge() {
        // The callback is notified before the form closes.
        challengeCallback.cancel();
        finish();
    }
}
