/*
 * Builds the native challenge screen on top of the base activity. The base onCreate runs first and
 * looks up the transaction callback, registers the close receiver and reads the customization
 * object. This onCreate then inflates the layout, installs the toolbar and fills the header,
 * instruction text, buttons, expandable sections and logos from intent extras, styling them only
 * when a customization object was passed. The resend button reports back through the callback's
 * submit method. Logos are decoded at 120 dp, and their bitmaps are recycled in onDestroy after
 * the base class has dismissed the progress dialog and unregistered the receiver.
 */
package app.ui.challenge;

import app.log.LogLevel;
import app.log.Logger;
import app.model.ResendChallengeFlag;
import app.util.ChallengeDataEncoder;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.emvco3ds.sdk.spec.UiCustomization;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.ui.customization.SdkButtonCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkLabelCustomization;
import ru.lorvimex.tds.sdk.ui.view.ExpandableSection;

/**
 * Класс для Activity, отображающих запрос на подтверждение платежа пользователем в нативном интерфейсе.
 */
public abstract class ChallengeNativeActivity extends ChallengeActivity {

    /**
     * Bound in onCreate and public, so subclasses can reach the expandable sections, logos and
     * submit button after super.onCreate returns.
     */
    public ExpandableSection whyInfoSection;
    public ExpandableSection expandInfoSection;
    public ImageView issuerLogo;
    public ImageView paymentSystemLogo;
    public Button submitButton;

    /**
     * Задает отображение формы запроса на подтверждение платежа пользователем с нативным интерфейсом.
     * <p>
     * Извлекает ситуативную информацию по запросу (заголовок окна, инструкция), применяет
     * настройки визуальной кастомизации, настраивает поведение кнопок и других компонентов
     * интерфейса.
     * @param savedInstanceState сохраненное состояние активити.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {

        // If the base class called finish() because the transaction id or callback was missing,
        // this method still continues. finish() only schedules closing, so the layout is built
        // with challengeCallback possibly null.
        super.onCreate(savedInstanceState);

        // Задаем разметку
        setContentView(R.layout.challenge_native_activity);

        // setSupportActionBar must run before applyToolbarCustomization. That method reads
        // getSupportActionBar(), and without an action bar it skips every toolbar customization.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        applyToolbarCustomization();

        // Each getStringExtra below returns null when the extra is absent, and every later branch
        // is written to cope with that.
        final Intent intent = getIntent();

        //////////////////////////////////////////////////////////////////////
        // Заголовок challenge-активити
        //////////////////////////////////////////////////////////////////////
        final String challengeInfoHeader = intent.getStringExtra("challengeInfoHeader");
        final TextView challengeInfoHeaderTextView = findViewById(R.id.challengeInfoHeader);
        // A missing header extra passes null to setText, so the header shows no text.
        challengeInfoHeaderTextView.setText(challengeInfoHeader);
        //////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////////////
        // Текст запроса
        //////////////////////////////////////////////////////////////////////
        final String challengeInfoText = intent.getStringExtra("challengeInfoText");
        final TextView challengeInfoTextView = findViewById(R.id.challengeInfoText);
        challengeInfoTextView.setText(challengeInfoText);
        //////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////////////
        // Индикатор текстовой инструкции
        //////////////////////////////////////////////////////////////////////
        final String challengeInfoTextIndicator = intent.getStringExtra("challengeInfoTextIndicator");
        // The indicator is shown only when the extra equals "Y" ignoring case, so "y" shows it,
        // while null, "N" or any other value hides it.
        findViewById(R.id.challengeInfoTextIndicator)
                .setVisibility("Y".equalsIgnoreCase(challengeInfoTextIndicator) ? ImageView.VISIBLE : ImageView.GONE);
        //////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////////////
        // Применяем стили для заголовка и инструкции
        //////////////////////////////////////////////////////////////////////
        if(uiCustomization != null) {

            // The label customization may be null. The heading branch checks for that, and
            // styleTextView returns early on null.
            final SdkLabelCustomization labelCustomization = (SdkLabelCustomization) uiCustomization.getLabelCustomization();

            if (challengeInfoHeaderTextView.getText() != null &&
                    labelCustomization != null && !labelCustomization.isHeadingTextCustomizationEmpty()) {
                // The heading is styled inline instead of through styleText because it uses the
                // heading-specific color, font name and size rather than the general text fields.
                ColorStateList textColor = labelCustomization.getHeadingTextColor() != null
                        ? ColorStateList.valueOf(Color.parseColor(labelCustomization.getHeadingTextColor()))
                        : null;

                String fontName = labelCustomization.getHeadingTextFontName();
                // Same pixel conversion as styleText. For example, size 20 at scaledDensity 3.0
                // gives 60 px; a size of 0 or less keeps the text's own size.
                int textSize = labelCustomization.getHeadingTextFontSize() > 0 ? (int) (labelCustomization.getHeadingTextFontSize() * getResources().getDisplayMetrics().scaledDensity) : 0;

                CharSequence text = challengeInfoHeaderTextView.getText();
                SpannableString spannableString = new SpannableString(text);
                // The bold span covers the whole header from 0 to its length.
                // SPAN_INCLUSIVE_INCLUSIVE makes text inserted at either end take the same style.
                spannableString.setSpan(new TextAppearanceSpan(fontName, Typeface.BOLD, textSize, textColor, null), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                challengeInfoHeaderTextView.setText(spannableString);
            }

            // For the instruction text, styleTextView applies only color and size in sp; the font
            // name is not used here.
            styleTextView(challengeInfoTextView, labelCustomization);
        }
        //////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////////////
        // Кнопка подтверждения правильности введенных пользователем данных
        //////////////////////////////////////////////////////////////////////
        submitButton = findViewById(R.id.submitAuthenticationButton);
        // The label extra may be null, which leaves the submit button with empty text after
        // setText.
        final String submitAuthenticationLabel = intent.getStringExtra("submitAuthenticationLabel");
        if(uiCustomization != null) {
            SdkButtonCustomization buttonCustomization = (SdkButtonCustomization) uiCustomization.getButtonCustomization(UiCustomization.ButtonType.SUBMIT);
            // styleTextView sets text color and size; applyButtonStyle then replaces the
            // background.
            styleTextView(submitButton, buttonCustomization);
            applyButtonStyle(submitButton, buttonCustomization);
        }
        // Turning off all-caps keeps the label in the case it arrived in.
        submitButton.setAllCaps(false);
        submitButton.setText(submitAuthenticationLabel);
        //////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////////////
        // Кнопка запроса ACS на повторную отправку данных
        //////////////////////////////////////////////////////////////////////
        final Button resendButton = findViewById(R.id.resendInformationButton);
        final String resendInformationLabel = intent.getStringExtra("resendInformationLabel");
        // The resend button appears only for a label that is non-blank after trimming, so "  "
        // hides it just like null does.
        if(resendInformationLabel != null && !resendInformationLabel.trim().isEmpty()) {
            if(uiCustomization != null) {
                SdkButtonCustomization buttonCustomization = (SdkButtonCustomization) uiCustomization.getButtonCustomization(UiCustomization.ButtonType.RESEND);
                styleTextView(resendButton, buttonCustomization);
                applyButtonStyle(resendButton, buttonCustomization);
            }
            resendButton.setAllCaps(false);
            resendButton.setText(resendInformationLabel);
            // A click submits through the registered callback with no data and
            // ResendChallengeFlag.YES, passing this activity as the first argument.
            resendButton.setOnClickListener(view ->
                    challengeCallback.submit(ChallengeNativeActivity.this, null, ResendChallengeFlag.YES, false));
            resendButton.setVisibility(View.VISIBLE);
        } else {
            resendButton.setVisibility(View.GONE);
        }
        //////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////////////
        // Секция "Why info"
        //////////////////////////////////////////////////////////////////////
        whyInfoSection = findViewById(R.id.whyInformationSection);
        final String whyInfoLabel = intent.getStringExtra("whyInfoLabel");
        final String whyInfoText = intent.getStringExtra("whyInfoText");
        // Each section needs both its label and its text to be non-empty. Unlike the resend label,
        // a whitespace-only value counts as present here.
        if(whyInfoLabel != null && !whyInfoLabel.isEmpty() && whyInfoText != null && !whyInfoText.isEmpty()) {
            whyInfoSection.setButtonText(whyInfoLabel);
            whyInfoSection.setExpandableText(whyInfoText);
            whyInfoSection.setVisibility(View.VISIBLE);
        } else {
            whyInfoSection.setVisibility(View.GONE);
        }
        //////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////////////
        // Секция "Expand info"
        //////////////////////////////////////////////////////////////////////
        expandInfoSection = findViewById(R.id.expandInformationSection);
        final String expandInfoLabel = intent.getStringExtra("expandInfoLabel");
        final String expandInfoText = intent.getStringExtra("expandInfoText");
        if(expandInfoLabel != null && !expandInfoLabel.isEmpty() && expandInfoText != null && !expandInfoText.isEmpty()) {
            expandInfoSection.setButtonText(expandInfoLabel);
            expandInfoSection.setExpandableText(expandInfoText);
            expandInfoSection.setVisibility(View.VISIBLE);
        } else {
            expandInfoSection.setVisibility(View.GONE);
        }
        //////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////////////
        // Логотип банк-эмитента
        //////////////////////////////////////////////////////////////////////
        issuerLogo = findViewById(R.id.bankLogo);
        paymentSystemLogo = findViewById(R.id.paymentSystemLogo);

        // Any non-null path, including an empty string, is handed to decodeBitmap and makes the
        // logo view visible.
        final String issuerLogoPath = intent.getStringExtra("issuerLogoPath");
        if(issuerLogoPath != null) {
            // Both target dimensions are 120 dp converted to pixels. For example, at density 2.0
            // the bitmap is decoded for 240 by 240 px.
            issuerLogo.setImageBitmap(ChallengeDataEncoder.decodeBitmap(issuerLogoPath, dpToPx(120), dpToPx(120)));
            issuerLogo.setVisibility(View.VISIBLE);
        } else {
            issuerLogo.setVisibility(View.GONE);
        }
        //////////////////////////////////////////////////////////////////////

        //////////////////////////////////////////////////////////////////////
        // Логотип платежной системы
        //////////////////////////////////////////////////////////////////////
        final String psLogoPath = intent.getStringExtra("psLogoPath");
        if(psLogoPath != null) {
            paymentSystemLogo.setImageBitmap(ChallengeDataEncoder.decodeBitmap(psLogoPath, dpToPx(120), dpToPx(120)));
            paymentSystemLogo.setVisibility(View.VISIBLE);
        } else {
            paymentSystemLogo.setVisibility(View.GONE);
        }
        //////////////////////////////////////////////////////////////////////
        invalidateOptionsMenu();
    }

    /**
     * Скрывает индикатор загрузки и освобождает память, которую занимали растровые изображения логотипов.
     */
    @Override
    public void onDestroy() {

        // super.onDestroy dismisses any progress dialog and unregisters the transaction receiver
        // before the logo bitmaps are recycled.
        super.onDestroy();

        //////////////////////////////////////////////////////////////////////
        // Освобождаем память, которую занимали растровые изображения логотипов
        //////////////////////////////////////////////////////////////////////
        recycleBitmap(issuerLogo);
        recycleBitmap(paymentSystemLogo);
        //////////////////////////////////////////////////////////////////////
    }

    /**
     * Задает кастомизацию стилей элементов кнопок формы подтверждения платежа с нативным интерфейсом.
     * @param button компонент кнопки.
     * @param customization стили кнопок элементов из настроечного объекта визуальной кастомизации.
     * @see SdkButtonCustomization
     */
    public void applyButtonStyle(final View button, final SdkButtonCustomization customization) {

        // A null or empty customization leaves the button's background from the layout untouched.
        if(customization == null || customization.isEmpty()) return;

        int color;

        // Color.parseColor throws IllegalArgumentException for an unparseable string. Only the
        // theme lookup below is inside the try, so that exception is not caught here.
        if(customization.getBackgroundColor() != null) {
            color = Color.parseColor(customization.getBackgroundColor());
        } else {
            // Без заданного цвета берем colorPrimary из темы
            try {
                TypedValue tv = new TypedValue();
                // resolveRefs is true, so a reference is followed to its final value and tv.data
                // holds the color. If the attribute is not found, resolveAttribute returns false
                // and color keeps the TypedValue's initial data of 0.
                getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
                color = tv.data;
            } catch (Exception ex) {
                Logger.log(LogLevel.WARNING, "Error getting colorPrimary value", ex);
                // This gray is used only when the theme lookup throws.
                color = Color.parseColor("#8F8F8F");
            }
        }

        PaintDrawable drawable = new PaintDrawable(color);

        // The corner radius is given in dp and converted to px. For example, 8 at density 3.0
        // gives 24 px, and 0 or less keeps square corners.
        if(customization.getCornerRadius() > 0) {
            drawable.setCornerRadius(dpToPx(customization.getCornerRadius()));
        }

        // The new drawable replaces any background the button had, including its default
        // pressed-state background.
        button.setBackground(drawable);
    }

    /**
     * Освобождение памяти, занятой объектом Bitmap компонента ImageView.
     * @param imageView компонент ImageView, память которого требуется освободить.
     */
    public final void recycleBitmap(final ImageView imageView) {

        try {
            if(imageView != null) {
                // A drawable that is not a BitmapDrawable makes this cast throw
                // ClassCastException, which the catch below logs. A view with no drawable is
                // skipped.
                BitmapDrawable bitmapDrawable = (BitmapDrawable)imageView.getDrawable();
                if(bitmapDrawable != null) {
                    // The bitmap is recycled while still attached to the view, so this is meant to
                    // run only in onDestroy, once the view is no longer drawn.
                    bitmapDrawable.getBitmap().recycle();
                }
            }
        } catch(Exception ex) {
            Logger.log(LogLevel.ERROR,"Error recycling bitmap", ex);
        }
    }

    /**
     * Переводит dp в px по текущей плотности экрана.
     * @param dp десятичная дробь размера в dp, конвертируемого в px.
     * @return размер в px.
     */
    public final int dpToPx(final float dp) {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // applyDimension multiplies dp by the display density, and the cast truncates. For
        // example, 120 dp at density 1.5 gives 180 px, and 10.5 dp at 1.5 gives 15.75, which
        // becomes 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
}
