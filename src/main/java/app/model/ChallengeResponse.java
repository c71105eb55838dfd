/*
 * Fields of a decrypted challenge response: AcsMessenger.exchangeChallenge fills an instance from
 * JSON with Jackson and then passes it to FieldRules.check. @Range gives min and max bounds per
 * field and @Sensitive marks fields; Jackson ignores both while parsing. Values such as
 * transStatus and challengeCompletionInd stay raw strings rather than enum types.
 */
package app.model;

import ru.lorvimex.tds.sdk.common.Range;
import ru.lorvimex.tds.sdk.common.Sensitive;

import java.util.ArrayList;

public class ChallengeResponse {
    @Sensitive
    @Range(min = 3, max = 3)
    public String acsCounterAtoS;

    @Sensitive
    @Range(min = 36, max = 36)
    public String threeDSServerTransID;

    @Sensitive
    @Range(min = 36, max = 36)
    public String acsTransID;

    @Sensitive
    @Range(min = 36, max = 36)
    public String sdkTransID;

    @Sensitive
    @Range(min = 5, max = 8)
    public String messageVersion;

    @Sensitive
    @Range(min = 4, max = 4)
    public String messageType;

    public String acsUiType;
    /**
     * The bound 100 * 1024 evaluates to 102400; acsHTMLRefresh uses the same one.
     */
    @Range(max = 100 * 1024)
    public String acsHTML;
    @Range(max = 100 * 1024)
    public String acsHTMLRefresh;
    public ImageUrls psImage;
    public ImageUrls issuerImage;
    @Sensitive
    public String challengeCompletionInd;
    public String transStatus;

    @Range(max = 256)
    public String challengeAddInfo;
    @Range(max = 350)
    public String challengeInfoText;
    public String challengeInfoTextIndicator;
    @Range(max = 45)
    public String challengeInfoHeader;
    @Range(max = 45)
    public String challengeInfoLabel;
    @Range(max = 45)
    public String submitAuthenticationLabel;
    @Range(max = 45)
    public String resendInformationLabel;
    /**
     * Each element goes through NameValueDeserializer, so an entry {"1":"Mobile"} becomes name
     * "1", value "Mobile", and a non-object entry becomes null.
     */
    public ArrayList<NameValue> challengeSelectInfo;
    public ArrayList<MessageExtension> messageExtension;

    public String oobContinueLabel;
    @Range(max = 45)
    public String expandInfoLabel;
    @Range(max = 256)
    public String expandInfoText;
    @Range(max = 45)
    public String whyInfoLabel;
    @Range(max = 256)
    public String whyInfoText;
}
