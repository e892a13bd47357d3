/*
 * Shows a checklist of 33 side-effect checkboxes plus a free-text field for one invoice, fills it
 * in from the server, and uploads the user's answers as an XML form. onCreate reads the invoice id
 * and an Account row and takes the shared ApiClient. bindViews then finds the views, requests
 * mpm/v3/get_form and wires the send button. The get_form reply is scanned as XML: each recognised
 * userReponses code ticks its checkbox, and any other text inside userReponses lands in the
 * message field. On send, a DOM tree of six questions, their items and the ticked codes is written
 * to file.xml under the app's files folder, read back as bytes and posted to mpm/v3/set_form, with
 * the same account fields, form id, version and key-based SSL factory as the fetch.
 */
package com.obnorio.application.activity.invoice;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.loopj.android.http.RequestParams;
import com.obnorio.application.ObnorioApplication;
import com.obnorio.application.R;
import com.obnorio.application.model.Account;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ObnorioButton;
import com.obnorio.application.ui.ObnorioEditText;
import com.obnorio.application.ui.ToastHelper;
import com.obnorio.application.util.ApiClient;
import com.obnorio.application.util.AppUtils;
import com.obnorio.application.util.AsyncJsonResponseHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Activity whose state lives in fields. onCreate fills factureId, user and apiClient, and
 * bindViews fills every view field, so both must run before any callback or click touches them.
 * The 33 checkbox fields are grouped by question: five for question 1, nine for 2, four for 3, ten
 * for 4 and five for 5. Each maps to exactly one code string, used both when reading the get_form
 * reply and when writing userReponses on send.
 */
public class AdverseEffectsActivity extends BaseActivity {

    /**
     * Log tag for every exception caught below. Only the set_form call site also shows a toast;
     * the get_form, parsing, file writing and file reading failures are only logged.
     */
    private final static String TAG = AdverseEffectsActivity.class.getSimpleName();

    /**
     * Bound in bindViews after the get_form request has started. Its click listener is the only
     * path that builds, saves and uploads the form. A tap before the prefill reply arrives sends
     * whatever is ticked at that moment.
     */
    private ObnorioButton sendButton;

    /**
     * Question 1 boxes, in the order their userReponses are written on send: nausea as nausees,
     * vomit as vomissements, diarrhea as diarrhee, constipation as constipation, bloated as
     * ballonements. Changing the order of the checks in onClick changes the element order in the
     * file but not which codes appear.
     */
    private CheckBox nausea;
    private CheckBox vomit;
    private CheckBox diarrhea;
    private CheckBox constipation;
    private CheckBox bloated;

    /**
     * Question 2 boxes, nine of them. Their codes are peauSeche, muqueusesSeches, sueurs,
     * rougeurVisage, oedeme, eruptionCutanee, demangeaisons, photosensibilisation and
     * chuteCheveux. The same strings must appear in the parser chain, in the Item values and in
     * the userReponses checks, or a round trip loses the box.
     */
    private CheckBox drySkin;
    private CheckBox dryMucus;
    private CheckBox sweats;
    private CheckBox redFace;
    private CheckBox oedema;
    private CheckBox cutaneousEruption;
    private CheckBox itchiness;
    private CheckBox photosensitivity;
    private CheckBox hairFall;

    /**
     * Question 3 boxes, with codes mauxTete, articulaires, musculaires and abdominales. These
     * differ from the display labels written into each Item.
     */
    private CheckBox headache;
    private CheckBox articularPain;
    private CheckBox muscularPain;
    private CheckBox abdominalPain;

    /**
     * Question 4 boxes, ten in all, with codes from vertiges to anorexie. visionTrouble uses the
     * short code vision, so a free-text answer of exactly that word would be read back as this box
     * ticked.
     */
    private CheckBox vertigo;
    private CheckBox somnolence;
    private CheckBox agitation;
    private CheckBox irritable;
    private CheckBox insomnia;
    private CheckBox convulsions;
    private CheckBox visionTrouble;
    private CheckBox confusion;
    private CheckBox depression;
    private CheckBox anorexia;

    /**
     * Question 5 boxes, with codes retention, coloration, impuissance, libido and regles.
     */
    private CheckBox urinalRetention;
    private CheckBox urineColor;
    private CheckBox impotence;
    private CheckBox libidoTrouble;
    private CheckBox menstrualTrouble;

    /**
     * Free-text answer to question 6. It is sent as a single userReponses only when non-empty.
     * During prefill it also receives any userReponses text that matches no checkbox code.
     */
    private ObnorioEditText sideEffectsMessage;

    /**
     * Invoice id from the launching intent's facture_id extra. It is kept as a string and parsed
     * with Integer.parseInt for both requests, so it must hold a plain decimal integer such as
     * "42"; otherwise both the fetch setup and the send throw before any request is made.
     */
    private String factureId;
    /**
     * Account row loaded in loadInvoice. Its uid and codePin go into both requests, and its
     * publicKey and privateKey feed the SSL factory for both posts, so it must be set before
     * bindViews runs.
     */
    private Account user;

    /**
     * Shared client from the application object. It is assigned in onCreate before bindViews
     * because bindViews posts get_form straight away.
     */
    private ApiClient apiClient;

    /**
     * Single path used both to write the built form and to read it back for upload: the files dir,
     * then an xml folder, then file.xml. Each send overwrites the previous content. The xml folder
     * is created only by the write step in onClick, never here.
     */
    private File getFormFile() {
        return new File(new File(getFilesDir(), "xml"), "file.xml");
    }

    /**
     * Fills factureId and user from the intent and the database. The launching intent must carry
     * extras, since getExtras is dereferenced without a check.
     */
    private void loadInvoice() {
        final Bundle extras = getIntent().getExtras();
        factureId = extras.getString("facture_id");

        // The application's getLastActivity value is used as the Account primary key, so the
        // account used is whichever id the application last stored there.
        ObnorioApplication instance = (ObnorioApplication) getApplication();
        Long userId = instance.getLastActivity();

        user = new Account();
        // ActiveAndroid query on the Account table for the row whose id equals userId.
        // executeSingle yields one row, which replaces the Account built on the line before.
        user = new Select().from(Account.class).where("id = ?", userId).executeSingle();
    }

    /**
     * Finds all views, starts the asynchronous get_form request that prefills them, then wires the
     * send button. The callback writes to the checkbox and message fields, so they are looked up
     * before the request starts. Relies on user, factureId and apiClient already being set by
     * onCreate.
     */
    private void bindViews() {
        // Each layout id is bound to the field that the parser and onClick pair with one code.
        // Binding a field to a different id would move that code to another box on screen, both
        // for prefill and for sending.
        nausea = findViewById(R.id.checkbox_nausea);
        vomit = findViewById(R.id.checkbox_vomit);
        diarrhea = findViewById(R.id.checkbox_diarhea);
        constipation = findViewById(R.id.checkbox_constipation);
        bloated = findViewById(R.id.checkbox_bloated);

        drySkin = findViewById(R.id.checkbox_dry_skin);
        dryMucus = findViewById(R.id.checkbox_dry_mucus);
        sweats = findViewById(R.id.checkbox_sueurs);
        redFace = findViewById(R.id.checkbox_red_face);
        oedema = findViewById(R.id.checkbox_oedeme);
        cutaneousEruption = findViewById(R.id.checkbox_cutane_eruption);
        itchiness = findViewById(R.id.checkbox_demangeaisons);
        photosensitivity = findViewById(R.id.checkbox_photosensibility);
        hairFall = findViewById(R.id.checkbox_hair_fall);

        headache = findViewById(R.id.checkbox_headache);
        articularPain = findViewById(R.id.checkbox_articular_pain);
        muscularPain = findViewById(R.id.checkbox_muscular_pain);
        abdominalPain = findViewById(R.id.checkbox_abdominal_pain);

        vertigo = findViewById(R.id.checkbox_vertiges);
        somnolence = findViewById(R.id.checkbox_somnolence);
        agitation = findViewById(R.id.checkbox_agitation);
        irritable = findViewById(R.id.checkbox_irritable);
        insomnia = findViewById(R.id.checkbox_insomnia);
        convulsions = findViewById(R.id.checkbox_convulsions);
        visionTrouble = findViewById(R.id.checkbox_vision_trouble);
        confusion = findViewById(R.id.checkbox_confusion);
        depression = findViewById(R.id.checkbox_depression);
        anorexia = findViewById(R.id.checkbox_anorexia);

        urinalRetention = findViewById(R.id.checkbox_urinal_retention);
        urineColor = findViewById(R.id.checkbox_urine_color);
        impotence = findViewById(R.id.checkbox_impotence);
        libidoTrouble = findViewById(R.id.checkbox_libido_trouble);
        menstrualTrouble = findViewById(R.id.checkbox_menstrual_trouble);

        // Text of this field becomes question 6's answer on send. It is also where unmatched
        // prefill text is shown.
        sideEffectsMessage = findViewById(R.id.send_side_effects_message);

        // Get xml from api
        RequestParams params = AppUtils.buildRequestParams(getApplicationContext());
        // get_form is asked for the pharmacovigilance form, version 1.0, for this account and
        // invoice, on top of whatever AppUtils.buildRequestParams adds. set_form later sends the
        // same five values, with facture_id again as an int rather than a string.
        params.put("uid", user.uid);
        params.put("facture_id", Integer.parseInt(factureId));
        params.put("uid_form", "pharmacovigilance");
        params.put("version_form", "1.0");
        params.put("code_pin", user.codePin);

        // Only the String variant of onFailure is overridden here. The prefill therefore runs only
        // when the reply is delivered to that callback, and its responseString is read as XML.
        // Replies delivered to any other callback leave every box as it was.
        AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    // Namespace-aware pull parser over the reply string. With namespaces on,
                    // getName returns the local name, so a prefix on userReponses would not stop
                    // it being recognised.
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(responseString));

                    CheckBox checkbox;
                    // The parser starts at START_DOCUMENT, which the switch passes over until the
                    // first next() call.
                    int eventType = parser.getEventType();
                    // True only between a userReponses start tag and its end tag. TEXT outside
                    // that span is skipped, such as Item values written like those built in
                    // onClick, which spell the same codes. Without the flag every listed item
                    // would be ticked.
                    boolean inUserResponses = false;

                    // Walks the whole event stream once. START_TAG and END_TAG toggle the span,
                    // and TEXT inside it either ticks a box or fills the message field.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;

                            case XmlPullParser.START_TAG:
                                // Tag names are compared ignoring case, so userreponses or
                                // USERREPONSES also open the span.
                                if (parser.getName().equalsIgnoreCase("userReponses"))
                                    inUserResponses = true;
                                break;

                            case XmlPullParser.TEXT:
                                // Each TEXT inside the span is compared, ignoring case, against
                                // the 33 codes in order, and the first match picks the box. For
                                // example, Sueurs matches sueurs and selects sweats. Surrounding
                                // whitespace is not trimmed, so text such as a newline before
                                // nausees matches nothing and goes to the message field.
                                if (inUserResponses) {
                                    // These strings must stay identical, apart from case, to those
                                    // onClick writes into userReponses. Otherwise a form sent by
                                    // this screen will not tick the same boxes when fetched again.
                                    if (parser.getText().equalsIgnoreCase("nausees")) {
                                        checkbox = nausea;
                                    } else if (parser.getText().equalsIgnoreCase("vomissements")) {
                                        checkbox = vomit;
                                    } else if (parser.getText().equalsIgnoreCase("diarrhee")) {
                                        checkbox = diarrhea;
                                    } else if (parser.getText().equalsIgnoreCase("constipation")) {
                                        checkbox = constipation;
                                    } else if (parser.getText().equalsIgnoreCase("ballonements")) {
                                        checkbox = bloated;
                                    } else if (parser.getText().equalsIgnoreCase("peauSeche")) {
                                        checkbox = drySkin;
                                    } else if (parser.getText().equalsIgnoreCase("muqueusesSeches")) {
                                        checkbox = dryMucus;
                                    } else if (parser.getText().equalsIgnoreCase("sueurs")) {
                                        checkbox = sweats;
                                    } else if (parser.getText().equalsIgnoreCase("rougeurVisage")) {
                                        checkbox = redFace;
                                    } else if (parser.getText().equalsIgnoreCase("oedeme")) {
                                        checkbox = oedema;
                                    } else if (parser.getText().equalsIgnoreCase("eruptionCutanee")) {
                                        checkbox = cutaneousEruption;
                                    } else if (parser.getText().equalsIgnoreCase("demangeaisons")) {
                                        checkbox = itchiness;
                                    } else if (parser.getText().equalsIgnoreCase("photosensibilisation")) {
                                        checkbox = photosensitivity;
                                    } else if (parser.getText().equalsIgnoreCase("chuteCheveux")) {
                                        checkbox = hairFall;
                                    } else if (parser.getText().equalsIgnoreCase("mauxTete")) {
                                        checkbox = headache;
                                    } else if (parser.getText().equalsIgnoreCase("articulaires")) {
                                        checkbox = articularPain;
                                    } else if (parser.getText().equalsIgnoreCase("musculaires")) {
                                        checkbox = muscularPain;
                                    } else if (parser.getText().equalsIgnoreCase("abdominales")) {
                                        checkbox = abdominalPain;
                                    } else if (parser.getText().equalsIgnoreCase("vertiges")) {
                                        checkbox = vertigo;
                                    } else if (parser.getText().equalsIgnoreCase("somnolence")) {
                                        checkbox = somnolence;
                                    } else if (parser.getText().equalsIgnoreCase("agitation")) {
                                        checkbox = agitation;
                                    } else if (parser.getText().equalsIgnoreCase("irritabilite")) {
                                        checkbox = irritable;
                                    } else if (parser.getText().equalsIgnoreCase("insomnie")) {
                                        checkbox = insomnia;
                                    } else if (parser.getText().equalsIgnoreCase("convulsions")) {
                                        checkbox = convulsions;
                                    } else if (parser.getText().equalsIgnoreCase("vision")) {
                                        checkbox = visionTrouble;
                                    } else if (parser.getText().equalsIgnoreCase("confusion")) {
                                        checkbox = confusion;
                                    } else if (parser.getText().equalsIgnoreCase("depression")) {
                                        checkbox = depression;
                                    } else if (parser.getText().equalsIgnoreCase("anorexie")) {
                                        checkbox = anorexia;
                                    } else if (parser.getText().equalsIgnoreCase("retention")) {
                                        checkbox = urinalRetention;
                                    } else if (parser.getText().equalsIgnoreCase("coloration")) {
                                        checkbox = urineColor;
                                    } else if (parser.getText().equalsIgnoreCase("impuissance")) {
                                        checkbox = impotence;
                                    } else if (parser.getText().equalsIgnoreCase("libido")) {
                                        checkbox = libidoTrouble;
                                    } else if (parser.getText().equalsIgnoreCase("regles")) {
                                        checkbox = menstrualTrouble;
                                    } else {
                                        // Text that matches no code is treated as the free-text
                                        // answer. It replaces the field's content, so with several
                                        // unmatched texts the last one wins; for example, fatigue
                                        // would appear in the message field. The break below
                                        // leaves the switch before setChecked, which is also why
                                        // checkbox is always assigned whenever setChecked is
                                        // reached.
                                        sideEffectsMessage.setText(parser.getText());
                                        break;
                                    }
                                    // Only ever ticks, never unticks. A box the user ticked before
                                    // the reply came stays ticked, and a code listed twice just
                                    // ticks the same box again.
                                    checkbox.setChecked(true);
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                // Closing the span stops later TEXT from being matched. Another
                                // userReponses element, for a later question, reopens it.
                                if (parser.getName().equalsIgnoreCase("userReponses"))
                                    inUserResponses = false;
                                break;
                        }
                        // Moves to the following event, and END_DOCUMENT ends the loop. A parse
                        // error thrown here jumps to the catch, and the boxes ticked so far are
                        // kept.
                        eventType = parser.next();
                    }

                } catch (XmlPullParserException e) {
                    // Malformed XML or a read failure is only logged. No toast is shown, and the
                    // form keeps whatever was prefilled before the error.
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };

        try {
            // Asynchronous post; the handler above runs later. Any exception from building the SSL
            // factory from the account keys, or from starting the post, is only logged. The form
            // is then left unfilled and the user gets no message.
            apiClient.postWithFactory("mpm/v3/get_form", params, responseHandler, AppUtils.createSslSocketFactory(user.publicKey, user.privateKey));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Looked up after the prefill request has started. The listener set on it next is the only
        // place the form is built and sent.
        sendButton = findViewById(R.id.send_adverse_effects_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // On each tap, three steps run in order, each in its own try. First the DOM is built
            // and written to file.xml, then the file is read back as bytes into the request, then
            // the request is posted to set_form. A failure in one step is logged and the following
            // steps still run.
            try {
                // A fresh document per tap, so a form built on one tap never carries answers from
                // an earlier one; only file.xml is reused between taps.
                DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                // root elements
                Document doc = docBuilder.newDocument();
                // Root Form element. Its key attribute carries the same form id as the uid_form
                // value sent with the request.
                Element rootElement = doc.createElement("Form");
                doc.appendChild(rootElement);


                Attr key_type = doc.createAttribute("key");
                key_type.setValue("pharmacovigilance");
                rootElement.setAttributeNode(key_type);

                /** Category **/

                // catégory elements
                Element cCategory = doc.createElement("Category");
                // One Category, keyed cTroubles, holds all six questions. Its own LabelForm/valeur
                // pair carries the prompt for the whole list.
                rootElement.appendChild(cCategory);

                Attr cCategoy_type = doc.createAttribute("key");
                cCategoy_type.setValue("cTroubles");
                cCategory.setAttributeNode(cCategoy_type);


                /** Category Label **/

                // categorie Label elements
                Element cCategoryLabel = doc.createElement("LabelForm");
                // Category label nested as LabelForm then valeur. Every question and item label
                // below uses the same two-level shape.
                cCategory.appendChild(cCategoryLabel);

                // category label value
                Element cCategoryValue = doc.createElement("valeur");
                cCategoryValue.appendChild(doc.createTextNode("Indiquez les \ufffdventuels effets secondaires apparus lors de votre traitement :"));
                cCategoryLabel.appendChild(cCategoryValue);

                /** Premiere question **/

                // question elements
                Element premiereQuestion = doc.createElement("Question");
                // Each Question gets a key and a num. Questions are appended to the category in
                // num order 1 to 6, so document order matches the numbering.
                Attr p_q = doc.createAttribute("key");
                p_q.setValue("qDigestifs");
                premiereQuestion.setAttributeNode(p_q);

                Attr p_num_q = doc.createAttribute("num");
                p_num_q.setValue("1");
                premiereQuestion.setAttributeNode(p_num_q);

                cCategory.appendChild(premiereQuestion);


                /** Question LabelForm **/

                // question elements
                Element qLabel = doc.createElement("LabelForm");
                // Question title, here Troubles digestifs, in the shared LabelForm/valeur shape.
                premiereQuestion.appendChild(qLabel);

                // questionLablel Valeur
                Element qLabelValeur = doc.createElement("valeur");
                qLabelValeur.appendChild(doc.createTextNode("Troubles digestifs"));
                qLabel.appendChild(qLabelValeur);


                /** Reponses **/

                // reponse elements
                Element qReponse = doc.createElement("Reponse");
                // Reponse holds the choices: its key names the group and type Checkbox marks it as
                // a box list. Its children are the Item list first, then one userReponses per
                // ticked box, so answers always follow all items.
                Attr qReponse_key = doc.createAttribute("key");
                qReponse_key.setValue("Digestifs");
                qReponse.setAttributeNode(qReponse_key);

                Attr qReponse_type = doc.createAttribute("type");
                qReponse_type.setValue("Checkbox");
                qReponse.setAttributeNode(qReponse_type);

                premiereQuestion.appendChild(qReponse);


                /** Reponse item **/

                    /**Item 1**/

                Element reponse_item1 = doc.createElement("Item");
                // Each Item carries a value code and a LabelForm/valeur display text. Only the
                // value code has to match the string the parser and the userReponses checks use
                // for the same box; the label is display text only.
                qReponse.appendChild(reponse_item1);

                // Item1 Value
                Element reponseI1_Value = doc.createElement("value");
                reponseI1_Value.appendChild(doc.createTextNode("nausees"));
                reponse_item1.appendChild(reponseI1_Value);

                // Item1 Label
                Element reponseI1_Labelform = doc.createElement("LabelForm");
                reponse_item1.appendChild(reponseI1_Labelform);

                //Item1 valeur
                Element reponseI1_labelform_value = doc.createElement("valeur");
                reponseI1_labelform_value.appendChild(doc.createTextNode("Naus\ufffdes"));
                reponseI1_Labelform.appendChild(reponseI1_labelform_value);


                    /**Item 2**/

                Element reponse_item2 = doc.createElement("Item");
                qReponse.appendChild(reponse_item2);

                // Item2 Value
                Element reponseI2_Value = doc.createElement("value");
                reponseI2_Value.appendChild(doc.createTextNode("vomissements"));
                reponse_item2.appendChild(reponseI2_Value);

                // Item2 Label
                Element reponseI2_Labelform = doc.createElement("LabelForm");
                reponse_item2.appendChild(reponseI2_Labelform);

                //Item2 valeur
                Element reponseI2_labelform_value = doc.createElement("valeur");
                reponseI2_labelform_value.appendChild(doc.createTextNode("Vomissements"));
                reponseI2_Labelform.appendChild(reponseI2_labelform_value);


                    /**Item 3**/

                Element reponse_item3 = doc.createElement("Item");
                qReponse.appendChild(reponse_item3);

                // Item3 Value
                Element reponseI3_Value = doc.createElement("value");
                reponseI3_Value.appendChild(doc.createTextNode("diarrhee"));
                reponse_item3.appendChild(reponseI3_Value);

                // Item3 Label
                Element reponseI3_Labelform = doc.createElement("LabelForm");
                reponse_item3.appendChild(reponseI3_Labelform);

                //Item3 valeur
                Element reponseI3_labelform_value = doc.createElement("valeur");
                reponseI3_labelform_value.appendChild(doc.createTextNode("Diarrh\ufffde"));
                reponseI3_Labelform.appendChild(reponseI3_labelform_value);



                    /**Item 4**/

                Element reponse_item4 = doc.createElement("Item");
                qReponse.appendChild(reponse_item4);

                // Item4 Value
                Element reponseI4_Value = doc.createElement("value");
                reponseI4_Value.appendChild(doc.createTextNode("constipation"));
                reponse_item4.appendChild(reponseI4_Value);

                // Item4 Label
                Element reponseI4_Labelform = doc.createElement("LabelForm");
                reponse_item4.appendChild(reponseI4_Labelform);

                //Item4 valeur
                Element reponseI4_labelform_value = doc.createElement("valeur");
                reponseI4_labelform_value.appendChild(doc.createTextNode("Constipation"));
                reponseI4_Labelform.appendChild(reponseI4_labelform_value);


                    /**Item 5**/

                Element reponse_item5 = doc.createElement("Item");
                qReponse.appendChild(reponse_item5);

                // Item5 Value
                Element reponseI5_Value = doc.createElement("value");
                reponseI5_Value.appendChild(doc.createTextNode("ballonements"));
                reponse_item5.appendChild(reponseI5_Value);

                // Item5 Label
                Element reponseI5_Labelform = doc.createElement("LabelForm");
                reponse_item5.appendChild(reponseI5_Labelform);

                //Item5 valeur
                Element reponseI5_labelform_value = doc.createElement("valeur");
                reponseI5_labelform_value.appendChild(doc.createTextNode("Ballonements"));
                reponseI5_Labelform.appendChild(reponseI5_labelform_value);

                // Answers are added only after all five items, one userReponses per ticked box, in
                // field order. For example, with nausea and constipation ticked the Reponse ends
                // with two userReponses, nausees then constipation. With none ticked it holds only
                // the five items.
                if (nausea.isChecked()) {
                    // userReponse elements
                    Element userQuestion = doc.createElement("userReponses");
                    userQuestion.appendChild(doc.createTextNode("nausees"));
                    qReponse.appendChild(userQuestion);
                }

                if (vomit.isChecked()) {
                    // userReponse elements
                    Element userQuestion = doc.createElement("userReponses");
                    userQuestion.appendChild(doc.createTextNode("vomissements"));
                    qReponse.appendChild(userQuestion);
                }

                if (diarrhea.isChecked()) {
                    // userReponse elements
                    Element userQuestion = doc.createElement("userReponses");
                    userQuestion.appendChild(doc.createTextNode("diarrhee"));
                    qReponse.appendChild(userQuestion);
                }

                if (constipation.isChecked()) {
                    // userReponse elements
                    Element userQuestion = doc.createElement("userReponses");
                    userQuestion.appendChild(doc.createTextNode("constipation"));
                    qReponse.appendChild(userQuestion);
                }

                if (bloated.isChecked()) {
                    // userReponse elements
                    Element userQuestion = doc.createElement("userReponses");
                    userQuestion.appendChild(doc.createTextNode("ballonements"));
                    qReponse.appendChild(userQuestion);
                }


                /** Deuxieme question **/

                // question elements
                Element deuxiemeQuestion = doc.createElement("Question");
                // Question 2, num 2, laid out like question 1 but with nine checkbox items.
                Attr d_q = doc.createAttribute("key");
                d_q.setValue("qCutan\ufffdo");
                deuxiemeQuestion.setAttributeNode(d_q);

                Attr d_num_q = doc.createAttribute("num");
                d_num_q.setValue("2");
                deuxiemeQuestion.setAttributeNode(d_num_q);

                cCategory.appendChild(deuxiemeQuestion);


                /** Question2 LabelForm **/

                // question2 elements
                Element q2Label = doc.createElement("LabelForm");
                deuxiemeQuestion.appendChild(q2Label);

                // question2 Label Valeur
                Element q2LabelValeur = doc.createElement("valeur");
                q2LabelValeur.appendChild(doc.createTextNode("Troubles cutan\ufffdo-muqueux"));
                q2Label.appendChild(q2LabelValeur);


                /** Reponses2 **/

                // reponse elements
                Element qReponse2 = doc.createElement("Reponse");
                // Its Reponse again has type Checkbox. The nine items below list the codes
                // peauSeche through chuteCheveux in the same order as the checks that follow them.
                Attr qReponse2_key = doc.createAttribute("key");
                qReponse2_key.setValue("Cutan\ufffdo");
                qReponse2.setAttributeNode(qReponse2_key);

                Attr qReponse2_type = doc.createAttribute("type");
                qReponse2_type.setValue("Checkbox");
                qReponse2.setAttributeNode(qReponse2_type);

                deuxiemeQuestion.appendChild(qReponse2);


                /** Reponse2 item **/

                /**2Item 1**/

                Element reponse_item2_1 = doc.createElement("Item");
                // First of the nine items. Each item repeats the value plus LabelForm/valeur
                // shape, and every value code here has a matching branch in the prefill parser.
                qReponse2.appendChild(reponse_item2_1);

                // Item2_1 Value
                Element reponse2I1_Value = doc.createElement("value");
                reponse2I1_Value.appendChild(doc.createTextNode("peauSeche"));
                reponse_item2_1.appendChild(reponse2I1_Value);

                // Item2_1 Label
                Element reponse2I1_Labelform = doc.createElement("LabelForm");
                reponse_item2_1.appendChild(reponse2I1_Labelform);

                //Item2_1 valeur
                Element reponse2I1_labelform_value = doc.createElement("valeur");
                reponse2I1_labelform_value.appendChild(doc.createTextNode("S\ufffdcheresse de la peau"));
                reponse2I1_Labelform.appendChild(reponse2I1_labelform_value);


                /**2Item 2**/

                Element reponse_item2_2 = doc.createElement("Item");
                qReponse2.appendChild(reponse_item2_2);

                // Item2_2 Value
                Element reponse2I2_Value = doc.createElement("value");
                reponse2I2_Value.appendChild(doc.createTextNode("muqueusesSeches"));
                reponse_item2_2.appendChild(reponse2I2_Value);

                // Item2_2 Label
                Element reponse2I2_Labelform = doc.createElement("LabelForm");
                reponse_item2_2.appendChild(reponse2I2_Labelform);

                //Item2_2 valeur
                Element reponse2I2_labelform_value = doc.createElement("valeur");
                reponse2I2_labelform_value.appendChild(doc.createTextNode("S\ufffdcheresse de la muqueuse"));
                reponse2I2_Labelform.appendChild(reponse2I2_labelform_value);


                /**2Item 3**/

                Element reponse_item2_3 = doc.createElement("Item");
                qReponse2.appendChild(reponse_item2_3);

                // Item2_3 Value
                Element reponse2I3_Value = doc.createElement("value");
                reponse2I3_Value.appendChild(doc.createTextNode("sueurs"));
                reponse_item2_3.appendChild(reponse2I3_Value);

                // Item2_3 Label
                Element reponse2I3_Labelform = doc.createElement("LabelForm");
                reponse_item2_3.appendChild(reponse2I3_Labelform);

                //Item2_3 valeur
                Element reponse2I3_labelform_value = doc.createElement("valeur");
                reponse2I3_labelform_value.appendChild(doc.createTextNode("Sueurs"));
                reponse2I3_Labelform.appendChild(reponse2I3_labelform_value);


                /**2Item 4**/

                Element reponse_item2_4 = doc.createElement("Item");
                qReponse2.appendChild(reponse_item2_4);

                // Item2_4 Value
                Element reponse2I4_Value = doc.createElement("value");
                reponse2I4_Value.appendChild(doc.createTextNode("rougeurVisage"));
                reponse_item2_4.appendChild(reponse2I4_Value);

                // Item2_4 Label
                Element reponse2I4_Labelform = doc.createElement("LabelForm");
                reponse_item2_4.appendChild(reponse2I4_Labelform);

                //Item2_4 valeur
                Element reponse2I4_labelform_value = doc.createElement("valeur");
                reponse2I4_labelform_value.appendChild(doc.createTextNode("Rougeur du visage"));
                reponse2I4_Labelform.appendChild(reponse2I4_labelform_value);


                /**2Item 5**/

                Element reponse_item2_5 = doc.createElement("Item");
                qReponse2.appendChild(reponse_item2_5);

                // Item2_5 Value
                Element reponse2I5_Value = doc.createElement("value");
                reponse2I5_Value.appendChild(doc.createTextNode("oedeme"));
                reponse_item2_5.appendChild(reponse2I5_Value);

                // Item2_5 Label
                Element reponse2I5_Labelform = doc.createElement("LabelForm");
                reponse_item2_5.appendChild(reponse2I5_Labelform);

                //Item2_5 valeur
                Element reponse2I5_labelform_value = doc.createElement("valeur");
                reponse2I5_labelform_value.appendChild(doc.createTextNode("Oed\ufffdme"));
                reponse2I5_Labelform.appendChild(reponse2I5_labelform_value);


                /**2Item 6**/

                Element reponse_item2_6 = doc.createElement("Item");
                qReponse2.appendChild(reponse_item2_6);

                // Item2_6 Value
                Element reponse2I6_Value = doc.createElement("value");
                reponse2I6_Value.appendChild(doc.createTextNode("eruptionCutanee"));
                reponse_item2_6.appendChild(reponse2I6_Value);

                // Item2_6 Label
                Element reponse2I6_Labelform = doc.createElement("LabelForm");
                reponse_item2_6.appendChild(reponse2I6_Labelform);

                //Item2_6 valeur
                Element reponse2I6_labelform_value = doc.createElement("valeur");
                reponse2I6_labelform_value.appendChild(doc.createTextNode("Eruption Cutan\ufffde"));
                reponse2I6_Labelform.appendChild(reponse2I6_labelform_value);


                /**2Item 7**/

                Element reponse_item2_7 = doc.createElement("Item");
                qReponse2.appendChild(reponse_item2_7);

                // Item2_7 Value
                Element reponse2I7_Value = doc.createElement("value");
                reponse2I7_Value.appendChild(doc.createTextNode("demangeaisons"));
                reponse_item2_7.appendChild(reponse2I7_Value);

                // Item2_7 Label
                Element reponse2I7_Labelform = doc.createElement("LabelForm");
                reponse_item2_7.appendChild(reponse2I7_Labelform);

                //Item2_7 valeur
                Element reponse2I7_labelform_value = doc.createElement("valeur");
                reponse2I7_labelform_value.appendChild(doc.createTextNode("D\ufffdmangeaisons"));
                reponse2I7_Labelform.appendChild(reponse2I7_labelform_value);


                /**2Item 8**/

                Element reponse_item2_8 = doc.createElement("Item");
                qReponse2.appendChild(reponse_item2_8);

                // Item2_8 Value
                Element reponse2I8_Value = doc.createElement("value");
                reponse2I8_Value.appendChild(doc.createTextNode("photosensibilisation"));
                reponse_item2_8.appendChild(reponse2I8_Value);

                // Item2_8 Label
                Element reponse2I8_Labelform = doc.createElement("LabelForm");
                reponse_item2_8.appendChild(reponse2I8_Labelform);

                //Item2_8 valeur
                Element reponse2I8_labelform_value = doc.createElement("valeur");
                reponse2I8_labelform_value.appendChild(doc.createTextNode("Photosensibilisation"));
                reponse2I8_Labelform.appendChild(reponse2I8_labelform_value);


                /**2Item 9**/

                Element reponse_item2_9 = doc.createElement("Item");
                qReponse2.appendChild(reponse_item2_9);

                // Item2_9 Value
                Element reponse2I9_Value = doc.createElement("value");
                reponse2I9_Value.appendChild(doc.createTextNode("chuteCheveux"));
                reponse_item2_9.appendChild(reponse2I9_Value);

                // Item2_9 Label
                Element reponse2I9_Labelform = doc.createElement("LabelForm");
                reponse_item2_9.appendChild(reponse2I9_Labelform);

                //Item2_9 valeur
                Element reponse2I9_labelform_value = doc.createElement("valeur");
                reponse2I9_labelform_value.appendChild(doc.createTextNode("Chute des cheveux"));
                reponse2I9_Labelform.appendChild(reponse2I9_labelform_value);


                // Ticked question 2 boxes append their codes after the nine items. For example,
                // ticking sweats and hairFall adds sueurs then chuteCheveux.
                if (drySkin.isChecked()) {
                    // userReponse elements
                    Element userQuestion2 = doc.createElement("userReponses");
                    userQuestion2.appendChild(doc.createTextNode("peauSeche"));
                    qReponse2.appendChild(userQuestion2);
                }

                if (dryMucus.isChecked()) {
                    // userReponse elements
                    Element userQuestion2 = doc.createElement("userReponses");
                    userQuestion2.appendChild(doc.createTextNode("muqueusesSeches"));
                    qReponse2.appendChild(userQuestion2);
                }

                if (sweats.isChecked()) {
                    // userReponse elements
                    Element userQuestion2 = doc.createElement("userReponses");
                    userQuestion2.appendChild(doc.createTextNode("sueurs"));
                    qReponse2.appendChild(userQuestion2);
                }

                if (redFace.isChecked()) {
                    // userReponse elements
                    Element userQuestion2 = doc.createElement("userReponses");
                    userQuestion2.appendChild(doc.createTextNode("rougeurVisage"));
                    qReponse2.appendChild(userQuestion2);
                }

                if (oedema.isChecked()) {
                    // userReponse elements
                    Element userQuestion2 = doc.createElement("userReponses");
                    userQuestion2.appendChild(doc.createTextNode("oedeme"));
                    qReponse2.appendChild(userQuestion2);
                }
                if (cutaneousEruption.isChecked()) {
                    // userReponse elements
                    Element userQuestion2 = doc.createElement("userReponses");
                    userQuestion2.appendChild(doc.createTextNode("eruptionCutanee"));
                    qReponse2.appendChild(userQuestion2);
                }
                if (itchiness.isChecked()) {
                    // userReponse elements
                    Element userQuestion2 = doc.createElement("userReponses");
                    userQuestion2.appendChild(doc.createTextNode("demangeaisons"));
                    qReponse2.appendChild(userQuestion2);
                }
                if (photosensitivity.isChecked()) {
                    // userReponse elements
                    Element userQuestion2 = doc.createElement("userReponses");
                    userQuestion2.appendChild(doc.createTextNode("photosensibilisation"));
                    qReponse2.appendChild(userQuestion2);
                }
                if (hairFall.isChecked()) {
                    // userReponse elements
                    Element userQuestion2 = doc.createElement("userReponses");
                    userQuestion2.appendChild(doc.createTextNode("chuteCheveux"));
                    qReponse2.appendChild(userQuestion2);
                }


                /** Troisieme question **/

                // question elements
                Element troisiemeQuestion = doc.createElement("Question");
                // Question 3, num 3, with four items under a Checkbox Reponse keyed Douloureux.
                Attr t_q = doc.createAttribute("key");
                t_q.setValue("qDouloureux");
                troisiemeQuestion.setAttributeNode(t_q);

                Attr t_num_q = doc.createAttribute("num");
                t_num_q.setValue("3");
                troisiemeQuestion.setAttributeNode(t_num_q);

                cCategory.appendChild(troisiemeQuestion);


                /** Question3 LabelForm **/

                // question3 elements
                Element q3Label = doc.createElement("LabelForm");
                troisiemeQuestion.appendChild(q3Label);

                // question3 Label Valeur
                Element q3LabelValeur = doc.createElement("valeur");
                q3LabelValeur.appendChild(doc.createTextNode("Troubles douloureux"));
                q3Label.appendChild(q3LabelValeur);


                /** Reponses3 **/

                // reponse elements
                Element qReponse3 = doc.createElement("Reponse");
                Attr qReponse3_key = doc.createAttribute("key");
                qReponse3_key.setValue("Douloureux");
                qReponse3.setAttributeNode(qReponse3_key);

                Attr qReponse3_type = doc.createAttribute("type");
                qReponse3_type.setValue("Checkbox");
                qReponse3.setAttributeNode(qReponse3_type);

                troisiemeQuestion.appendChild(qReponse3);


                /** Reponse3 item **/

                /**3Item 1**/

                Element reponse_item3_1 = doc.createElement("Item");
                // The codes mauxTete, articulaires, musculaires and abdominales are short forms.
                // The labels spell out full phrases such as Douleurs articulaires, and only the
                // codes are matched on prefill.
                qReponse3.appendChild(reponse_item3_1);

                // Item3_1 Value
                Element reponse3I1_Value = doc.createElement("value");
                reponse3I1_Value.appendChild(doc.createTextNode("mauxTete"));
                reponse_item3_1.appendChild(reponse3I1_Value);

                // Item3_1 Label
                Element reponse3I1_Labelform = doc.createElement("LabelForm");
                reponse_item3_1.appendChild(reponse3I1_Labelform);

                //Item3_1 valeur
                Element reponse3I1_labelform_value = doc.createElement("valeur");
                reponse3I1_labelform_value.appendChild(doc.createTextNode("Maux de t\ufffdte"));
                reponse3I1_Labelform.appendChild(reponse3I1_labelform_value);


                /**3Item 2**/

                Element reponse_item3_2 = doc.createElement("Item");
                qReponse3.appendChild(reponse_item3_2);

                // Item3_2 Value
                Element reponse3I2_Value = doc.createElement("value");
                reponse3I2_Value.appendChild(doc.createTextNode("articulaires"));
                reponse_item3_2.appendChild(reponse3I2_Value);

                // Item3_2 Label
                Element reponse3I2_Labelform = doc.createElement("LabelForm");
                reponse_item3_2.appendChild(reponse3I2_Labelform);

                //Item3_2 valeur
                Element reponse3I2_labelform_value = doc.createElement("valeur");
                reponse3I2_labelform_value.appendChild(doc.createTextNode("Douleurs articulaires"));
                reponse3I2_Labelform.appendChild(reponse3I2_labelform_value);


                /**3Item 3**/

                Element reponse_item3_3 = doc.createElement("Item");
                qReponse3.appendChild(reponse_item3_3);

                // Item3_3 Value
                Element reponse3I3_Value = doc.createElement("value");
                reponse3I3_Value.appendChild(doc.createTextNode("musculaires"));
                reponse_item3_3.appendChild(reponse3I3_Value);

                // Item3_3 Label
                Element reponse3I3_Labelform = doc.createElement("LabelForm");
                reponse_item3_3.appendChild(reponse3I3_Labelform);

                //Item3_3 valeur
                Element reponse3I3_labelform_value = doc.createElement("valeur");
                reponse3I3_labelform_value.appendChild(doc.createTextNode("Douleurs musculaires"));
                reponse3I3_Labelform.appendChild(reponse3I3_labelform_value);


                /**3Item 4**/

                Element reponse_item3_4 = doc.createElement("Item");
                qReponse3.appendChild(reponse_item3_4);

                // Item3_4 Value
                Element reponse3I4_Value = doc.createElement("value");
                reponse3I4_Value.appendChild(doc.createTextNode("abdominales"));
                reponse_item3_4.appendChild(reponse3I4_Value);

                // Item3_4 Label
                Element reponse3I4_Labelform = doc.createElement("LabelForm");
                reponse_item3_4.appendChild(reponse3I4_Labelform);

                //Item3_4 valeur
                Element reponse3I4_labelform_value = doc.createElement("valeur");
                reponse3I4_labelform_value.appendChild(doc.createTextNode("Douleurs abdominales"));
                reponse3I4_Labelform.appendChild(reponse3I4_labelform_value);


                // Ticked pain boxes add userReponses in the order headache, articularPain,
                // muscularPain, abdominalPain. With all four ticked, four elements follow the four
                // items.
                if (headache.isChecked()) {
                    // userReponse elements
                    Element userQuestion3 = doc.createElement("userReponses");
                    userQuestion3.appendChild(doc.createTextNode("mauxTete"));
                    qReponse3.appendChild(userQuestion3);
                }

                if (articularPain.isChecked()) {
                    // userReponse elements
                    Element userQuestion3 = doc.createElement("userReponses");
                    userQuestion3.appendChild(doc.createTextNode("articulaires"));
                    qReponse3.appendChild(userQuestion3);
                }

                if (muscularPain.isChecked()) {
                    // userReponse elements
                    Element userQuestion3 = doc.createElement("userReponses");
                    userQuestion3.appendChild(doc.createTextNode("musculaires"));
                    qReponse3.appendChild(userQuestion3);
                }
                if (abdominalPain.isChecked()) {
                    // userReponse elements
                    Element userQuestion3 = doc.createElement("userReponses");
                    userQuestion3.appendChild(doc.createTextNode("abdominales"));
                    qReponse3.appendChild(userQuestion3);
                }


                /** QuatriemeQuestion question **/

                // question elements
                Element quatriemecQuestion = doc.createElement("Question");
                // Question 4, num 4, the largest group with ten items, under a Checkbox Reponse
                // keyed Neurologiques.
                Attr q4_q = doc.createAttribute("key");
                q4_q.setValue("qNeurologiques");
                quatriemecQuestion.setAttributeNode(q4_q);

                Attr q4_num_q = doc.createAttribute("num");
                q4_num_q.setValue("4");
                quatriemecQuestion.setAttributeNode(q4_num_q);

                cCategory.appendChild(quatriemecQuestion);


                /** Question4 LabelForm **/

                // question4 elements
                Element q4Label = doc.createElement("LabelForm");
                quatriemecQuestion.appendChild(q4Label);

                // question4 Label Valeur
                Element q4LabelValeur = doc.createElement("valeur");
                q4LabelValeur.appendChild(doc.createTextNode("Troubles neurologiques"));
                q4Label.appendChild(q4LabelValeur);


                /** Reponses4 **/

                // reponse elements
                Element qReponse4 = doc.createElement("Reponse");
                Attr qReponse4_key = doc.createAttribute("key");
                qReponse4_key.setValue("Neurologiques");
                qReponse4.setAttributeNode(qReponse4_key);

                Attr qReponse4_type = doc.createAttribute("type");
                qReponse4_type.setValue("Checkbox");
                qReponse4.setAttributeNode(qReponse4_type);

                quatriemecQuestion.appendChild(qReponse4);


                /** Reponse4 item **/

                /**4Item 1**/

                Element reponse_item4_1 = doc.createElement("Item");
                // The ten items list vertiges through anorexie. The seventh uses the short code
                // vision with the longer label Troubles de la vision.
                qReponse4.appendChild(reponse_item4_1);

                // Item4_1 Value
                Element reponse4I1_Value = doc.createElement("value");
                reponse4I1_Value.appendChild(doc.createTextNode("vertiges"));
                reponse_item4_1.appendChild(reponse4I1_Value);

                // Item4_1 Label
                Element reponse4I1_Labelform = doc.createElement("LabelForm");
                reponse_item4_1.appendChild(reponse4I1_Labelform);

                //Item4_1 valeur
                Element reponse4I1_labelform_value = doc.createElement("valeur");
                reponse4I1_labelform_value.appendChild(doc.createTextNode("Vertiges"));
                reponse4I1_Labelform.appendChild(reponse4I1_labelform_value);


                /**4Item 2**/

                Element reponse_item4_2 = doc.createElement("Item");
                qReponse4.appendChild(reponse_item4_2);

                // Item4_2 Value
                Element reponse4I2_Value = doc.createElement("value");
                reponse4I2_Value.appendChild(doc.createTextNode("somnolence"));
                reponse_item4_2.appendChild(reponse4I2_Value);

                // Item4_2 Label
                Element reponse4I2_Labelform = doc.createElement("LabelForm");
                reponse_item4_2.appendChild(reponse4I2_Labelform);

                //Item4_2 valeur
                Element reponse4I2_labelform_value = doc.createElement("valeur");
                reponse4I2_labelform_value.appendChild(doc.createTextNode("Somnolence"));
                reponse4I2_Labelform.appendChild(reponse4I2_labelform_value);


                /**4Item 3**/

                Element reponse_item4_3 = doc.createElement("Item");
                qReponse4.appendChild(reponse_item4_3);

                // Item4_3 Value
                Element reponse4I3_Value = doc.createElement("value");
                reponse4I3_Value.appendChild(doc.createTextNode("agitation"));
                reponse_item4_3.appendChild(reponse4I3_Value);

                // Item4_3 Label
                Element reponse4I3_Labelform = doc.createElement("LabelForm");
                reponse_item4_3.appendChild(reponse4I3_Labelform);

                //Item4_3 valeur
                Element reponse4I3_labelform_value = doc.createElement("valeur");
                reponse4I3_labelform_value.appendChild(doc.createTextNode("Agitation"));
                reponse4I3_Labelform.appendChild(reponse4I3_labelform_value);


                /**4Item 4**/

                Element reponse_item4_4 = doc.createElement("Item");
                qReponse4.appendChild(reponse_item4_4);

                // Item4_4 Value
                Element reponse4I4_Value = doc.createElement("value");
                reponse4I4_Value.appendChild(doc.createTextNode("irritabilite"));
                reponse_item4_4.appendChild(reponse4I4_Value);

                // Item4_4 Label
                Element reponse4I4_Labelform = doc.createElement("LabelForm");
                reponse_item4_4.appendChild(reponse4I4_Labelform);

                //Item4_4 valeur
                Element reponse4I4_labelform_value = doc.createElement("valeur");
                reponse4I4_labelform_value.appendChild(doc.createTextNode("Irritabilit\ufffd"));
                reponse4I4_Labelform.appendChild(reponse4I4_labelform_value);


                /**4Item 5**/

                Element reponse_item4_5 = doc.createElement("Item");
                qReponse4.appendChild(reponse_item4_5);

                // Item4_5 Value
                Element reponse4I5_Value = doc.createElement("value");
                reponse4I5_Value.appendChild(doc.createTextNode("insomnie"));
                reponse_item4_5.appendChild(reponse4I5_Value);

                // Item4_5 Label
                Element reponse4I5_Labelform = doc.createElement("LabelForm");
                reponse_item4_5.appendChild(reponse4I5_Labelform);

                //Item4_5 valeur
                Element reponse4I5_labelform_value = doc.createElement("valeur");
                reponse4I5_labelform_value.appendChild(doc.createTextNode("Insomnie"));
                reponse4I5_Labelform.appendChild(reponse4I5_labelform_value);


                /**4Item 6**/

                Element reponse_item4_6 = doc.createElement("Item");
                qReponse4.appendChild(reponse_item4_6);

                // Item4_6 Value
                Element reponse4I6_Value = doc.createElement("value");
                reponse4I6_Value.appendChild(doc.createTextNode("convulsions"));
                reponse_item4_6.appendChild(reponse4I6_Value);

                // Item4_6 Label
                Element reponse4I6_Labelform = doc.createElement("LabelForm");
                reponse_item4_6.appendChild(reponse4I6_Labelform);

                //Item4_6 valeur
                Element reponse4I6_labelform_value = doc.createElement("valeur");
                reponse4I6_labelform_value.appendChild(doc.createTextNode("Convulsions"));
                reponse4I6_Labelform.appendChild(reponse4I6_labelform_value);


                /**4Item 7**/

                Element reponse_item4_7 = doc.createElement("Item");
                qReponse4.appendChild(reponse_item4_7);

                // Item4_7 Value
                Element reponse4I7_Value = doc.createElement("value");
                reponse4I7_Value.appendChild(doc.createTextNode("vision"));
                reponse_item4_7.appendChild(reponse4I7_Value);

                // Item4_7 Label
                Element reponse4I7_Labelform = doc.createElement("LabelForm");
                reponse_item4_7.appendChild(reponse4I7_Labelform);

                //Item4_7 valeur
                Element reponse4I7_labelform_value = doc.createElement("valeur");
                reponse4I7_labelform_value.appendChild(doc.createTextNode("Troubles de la vision"));
                reponse4I7_Labelform.appendChild(reponse4I7_labelform_value);


                /**4Item 8**/

                Element reponse_item4_8 = doc.createElement("Item");
                qReponse4.appendChild(reponse_item4_8);

                // Item4_8 Value
                Element reponse4I8_Value = doc.createElement("value");
                reponse4I8_Value.appendChild(doc.createTextNode("confusion"));
                reponse_item4_8.appendChild(reponse4I8_Value);

                // Item4_8 Label
                Element reponse4I8_Labelform = doc.createElement("LabelForm");
                reponse_item4_8.appendChild(reponse4I8_Labelform);

                //Item4_8 valeur
                Element reponse4I8_labelform_value = doc.createElement("valeur");
                reponse4I8_labelform_value.appendChild(doc.createTextNode("Confusion"));
                reponse4I8_Labelform.appendChild(reponse4I8_labelform_value);


                /**4Item 9**/

                Element reponse_item4_9 = doc.createElement("Item");
                qReponse4.appendChild(reponse_item4_9);

                // Item4_9 Value
                Element reponse4I9_Value = doc.createElement("value");
                reponse4I9_Value.appendChild(doc.createTextNode("depression"));
                reponse_item4_9.appendChild(reponse4I9_Value);

                // Item4_9 Label
                Element reponse4I9_Labelform = doc.createElement("LabelForm");
                reponse_item4_9.appendChild(reponse4I9_Labelform);

                //Item4_9 valeur
                Element reponse4I9_labelform_value = doc.createElement("valeur");
                reponse4I9_labelform_value.appendChild(doc.createTextNode("D\ufffdpression"));
                reponse4I9_Labelform.appendChild(reponse4I9_labelform_value);


                /**4Item 10**/

                Element reponse_item4_10 = doc.createElement("Item");
                qReponse4.appendChild(reponse_item4_10);

                // Item4_10 Value
                Element reponse4I10_Value = doc.createElement("value");
                reponse4I10_Value.appendChild(doc.createTextNode("anorexie"));
                reponse_item4_10.appendChild(reponse4I10_Value);

                // Item4_10 Label
                Element reponse4I10_Labelform = doc.createElement("LabelForm");
                reponse_item4_10.appendChild(reponse4I10_Labelform);

                //Item4_10 valeur
                Element reponse4I10_labelform_value = doc.createElement("valeur");
                reponse4I10_labelform_value.appendChild(doc.createTextNode("Anorexie"));
                reponse4I10_Labelform.appendChild(reponse4I10_labelform_value);


                // Up to ten userReponses for question 4, added in the order of these checks.
                // Ticking all ten yields ten elements after the ten items; ticking none leaves
                // only the items.
                if (vertigo.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("vertiges"));
                    qReponse4.appendChild(userQuestion4);
                }

                if (somnolence.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("somnolence"));
                    qReponse4.appendChild(userQuestion4);
                }

                if (agitation.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("agitation"));
                    qReponse4.appendChild(userQuestion4);
                }

                if (irritable.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("irritabilite"));
                    qReponse4.appendChild(userQuestion4);
                }

                if (insomnia.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("insomnie"));
                    qReponse4.appendChild(userQuestion4);
                }

                if (convulsions.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("convulsions"));
                    qReponse4.appendChild(userQuestion4);
                }

                if (visionTrouble.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("vision"));
                    qReponse4.appendChild(userQuestion4);
                }

                if (confusion.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("confusion"));
                    qReponse4.appendChild(userQuestion4);
                }

                if (depression.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("depression"));
                    qReponse4.appendChild(userQuestion4);
                }

                if (anorexia.isChecked()) {
                    // userReponse elements
                    Element userQuestion4 = doc.createElement("userReponses");
                    userQuestion4.appendChild(doc.createTextNode("anorexie"));
                    qReponse4.appendChild(userQuestion4);
                }


                /** CinquiemeQuestion question **/

                // question elements
                Element cinquiemeQuestion = doc.createElement("Question");
                // Question 5, num 5, with five Checkbox items under a Reponse keyed Urinaires.
                Attr q5_q = doc.createAttribute("key");
                q5_q.setValue("qUrinaires");
                cinquiemeQuestion.setAttributeNode(q5_q);

                Attr q5_num_q = doc.createAttribute("num");
                q5_num_q.setValue("5");
                cinquiemeQuestion.setAttributeNode(q5_num_q);

                cCategory.appendChild(cinquiemeQuestion);


                /** Question5 LabelForm **/

                // question5 elements
                Element q5Label = doc.createElement("LabelForm");
                cinquiemeQuestion.appendChild(q5Label);

                // question5 Label Valeur
                Element q5LabelValeur = doc.createElement("valeur");
                q5LabelValeur.appendChild(doc.createTextNode("Troubles urinaires ou sexuels"));
                q5Label.appendChild(q5LabelValeur);


                /** Reponses5 **/

                // reponse elements
                Element qReponse5 = doc.createElement("Reponse");
                Attr qReponse5_key = doc.createAttribute("key");
                qReponse5_key.setValue("Urinaires");
                qReponse5.setAttributeNode(qReponse5_key);

                Attr qReponse5_type = doc.createAttribute("type");
                qReponse5_type.setValue("Checkbox");
                qReponse5.setAttributeNode(qReponse5_type);

                cinquiemeQuestion.appendChild(qReponse5);


                /** Reponse5 item **/

                /**5Item 1**/

                Element reponse_item5_1 = doc.createElement("Item");
                // Codes here are single words (retention, coloration, impuissance, libido,
                // regles), while the labels are full phrases. Only the codes are matched when the
                // form is read back.
                qReponse5.appendChild(reponse_item5_1);

                // Item5_1 Value
                Element reponse5I1_Value = doc.createElement("value");
                reponse5I1_Value.appendChild(doc.createTextNode("retention"));
                reponse_item5_1.appendChild(reponse5I1_Value);

                // Item5_1 Label
                Element reponse5I1_Labelform = doc.createElement("LabelForm");
                reponse_item5_1.appendChild(reponse5I1_Labelform);

                //Item5_1 valeur
                Element reponse5I1_labelform_value = doc.createElement("valeur");
                reponse5I1_labelform_value.appendChild(doc.createTextNode("R\ufffdtention urinaire"));
                reponse5I1_Labelform.appendChild(reponse5I1_labelform_value);


                /**5Item 2**/

                Element reponse_item5_2 = doc.createElement("Item");
                qReponse5.appendChild(reponse_item5_2);

                // Item5_2 Value
                Element reponse5I2_Value = doc.createElement("value");
                reponse5I2_Value.appendChild(doc.createTextNode("coloration"));
                reponse_item5_2.appendChild(reponse5I2_Value);

                // Item5_2 Label
                Element reponse5I2_Labelform = doc.createElement("LabelForm");
                reponse_item5_2.appendChild(reponse5I2_Labelform);

                //Item5_2 valeur
                Element reponse5I2_labelform_value = doc.createElement("valeur");
                reponse5I2_labelform_value.appendChild(doc.createTextNode("Coloration des urines"));
                reponse5I2_Labelform.appendChild(reponse5I2_labelform_value);


                /**5Item 3**/

                Element reponse_item5_3 = doc.createElement("Item");
                qReponse5.appendChild(reponse_item5_3);

                // Item5_3 Value
                Element reponse5I3_Value = doc.createElement("value");
                reponse5I3_Value.appendChild(doc.createTextNode("impuissance"));
                reponse_item5_3.appendChild(reponse5I3_Value);

                // Item5_3 Label
                Element reponse5I3_Labelform = doc.createElement("LabelForm");
                reponse_item5_3.appendChild(reponse5I3_Labelform);

                //Item5_3 valeur
                Element reponse5I3_labelform_value = doc.createElement("valeur");
                reponse5I3_labelform_value.appendChild(doc.createTextNode("Impuissance"));
                reponse5I3_Labelform.appendChild(reponse5I3_labelform_value);


                /**5Item 4**/

                Element reponse_item5_4 = doc.createElement("Item");
                qReponse5.appendChild(reponse_item5_4);

                // Item5_4 Value
                Element reponse5I4_Value = doc.createElement("value");
                reponse5I4_Value.appendChild(doc.createTextNode("libido"));
                reponse_item5_4.appendChild(reponse5I4_Value);

                // Item5_4 Label
                Element reponse5I4_Labelform = doc.createElement("LabelForm");
                reponse_item5_4.appendChild(reponse5I4_Labelform);

                //Item5_4 valeur
                Element reponse5I4_labelform_value = doc.createElement("valeur");
                reponse5I4_labelform_value.appendChild(doc.createTextNode("Troubles de la libido"));
                reponse5I4_Labelform.appendChild(reponse5I4_labelform_value);


                /**5Item 5**/

                Element reponse_item5_5 = doc.createElement("Item");
                qReponse5.appendChild(reponse_item5_5);

                // Item5_5 Value
                Element reponse5I5_Value = doc.createElement("value");
                reponse5I5_Value.appendChild(doc.createTextNode("regles"));
                reponse_item5_5.appendChild(reponse5I5_Value);

                // Item5_5 Label
                Element reponse5I5_Labelform = doc.createElement("LabelForm");
                reponse_item5_5.appendChild(reponse5I5_Labelform);

                //Item5_5 valeur
                Element reponse5I5_labelform_value = doc.createElement("valeur");
                reponse5I5_labelform_value.appendChild(doc.createTextNode("Troubles des r\ufffdgles"));
                reponse5I5_Labelform.appendChild(reponse5I5_labelform_value);


                // Ticked question 5 boxes add their codes after the five items, in field order.
                if (urinalRetention.isChecked()) {
                    // userReponse elements
                    Element userQuestion5 = doc.createElement("userReponses");
                    userQuestion5.appendChild(doc.createTextNode("retention"));
                    qReponse5.appendChild(userQuestion5);
                }

                if (urineColor.isChecked()) {
                    // userReponse elements
                    Element userQuestion5 = doc.createElement("userReponses");
                    userQuestion5.appendChild(doc.createTextNode("coloration"));
                    qReponse5.appendChild(userQuestion5);
                }

                if (impotence.isChecked()) {
                    // userReponse elements
                    Element userQuestion5 = doc.createElement("userReponses");
                    userQuestion5.appendChild(doc.createTextNode("impuissance"));
                    qReponse5.appendChild(userQuestion5);
                }

                if (libidoTrouble.isChecked()) {
                    // userReponse elements
                    Element userQuestion5 = doc.createElement("userReponses");
                    userQuestion5.appendChild(doc.createTextNode("libido"));
                    qReponse5.appendChild(userQuestion5);
                }

                if (menstrualTrouble.isChecked()) {
                    // userReponse elements
                    Element userQuestion5 = doc.createElement("userReponses");
                    userQuestion5.appendChild(doc.createTextNode("regles"));
                    qReponse5.appendChild(userQuestion5);
                }


                /** Sixieme question **/

                // question elements
                Element sixiemeQuestion = doc.createElement("Question");
                // Question 6, num 6, takes free text instead of checkboxes.
                Attr sixQ = doc.createAttribute("key");
                sixQ.setValue("qAutresEffets");
                sixiemeQuestion.setAttributeNode(sixQ);

                Attr sixieme_num_q = doc.createAttribute("num");
                sixieme_num_q.setValue("6");
                sixiemeQuestion.setAttributeNode(sixieme_num_q);

                cCategory.appendChild(sixiemeQuestion);


                /** Question6 LabelForm **/

                // question6 elements
                Element q6Label = doc.createElement("LabelForm");
                sixiemeQuestion.appendChild(q6Label);

                // question6 Label Valeur
                Element q6LabelValeur = doc.createElement("valeur");
                q6LabelValeur.appendChild(doc.createTextNode("Autres effets"));
                q6Label.appendChild(q6LabelValeur);


                /** Reponses6 **/

                // reponse elements
                Element qReponse6 = doc.createElement("Reponse");
                Attr qReponse6_key = doc.createAttribute("key");
                qReponse6_key.setValue("AutresEffets");
                qReponse6.setAttributeNode(qReponse6_key);

                Attr qReponse6_type = doc.createAttribute("type");
                // Type Area with no Item children. This Reponse holds at most one userReponses,
                // the typed text.
                qReponse6_type.setValue("Area");
                qReponse6.setAttributeNode(qReponse6_type);

                sixiemeQuestion.appendChild(qReponse6);


                // Empty text adds nothing. Non-empty text is written as typed. On a later prefill
                // it is matched against the checkbox codes first, so typing exactly oedeme would
                // come back as the oedema box ticked and an empty message field.
                if (sideEffectsMessage.length() > 0) {
                    Element userQuestion6 = doc.createElement("userReponses");
                    userQuestion6.appendChild(doc.createTextNode(sideEffectsMessage.getText().toString()));
                    qReponse6.appendChild(userQuestion6);
                }

                // write the content into xml file
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // Identity Transformer: the DOM is serialised as built, with no indentation
                // property set. UTF-8 is set as the output encoding in both branches below, before
                // transform runs.
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);



                // Same path the upload step reads from. root is the xml folder inside the app's
                // files dir.
                File formFile = getFormFile();
                File root = formFile.getParentFile();

                StreamResult result;

                // The folder is created when missing. Both branches then set up the same
                // StreamResult and UTF-8 encoding, so they differ only by the mkdirs call.
                if (!root.exists()) {

                    root.mkdirs();

                    result = new StreamResult(formFile);

                    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

                } else {

                    result = new StreamResult(formFile);

                    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                }


                // Writes the serialised form to file.xml, replacing any earlier content.
                transformer.transform(source, result);

            } catch (Exception e) {
                // Any failure while building or writing is only logged. The read and upload below
                // still run and use whatever file.xml holds at that point, which may come from an
                // earlier tap or may not exist.
                Log.e(TAG, e.getMessage(), e);
            }



            // Build the request parameters
            RequestParams requestParams = AppUtils.buildRequestParams(getApplicationContext());
            // Same five fields as the get_form request, plus the form file attached further down.
            // facture_id is parsed again here, so the same numeric rule on factureId applies.
            requestParams.put("facture_id", Integer.parseInt(factureId));
            requestParams.put("uid_form", "pharmacovigilance");
            requestParams.put("version_form", "1.0");
            requestParams.put("code_pin", user.codePin);
            requestParams.put("uid", user.uid);

            try {
                //recover xml file
                File formFile = getFormFile();

                FileInputStream fip = new FileInputStream(formFile);
                StringBuffer buf = new StringBuffer();
                InputStreamReader reader = new InputStreamReader(fip);
                BufferedReader in = new BufferedReader(reader);
                String line;
                while ((line = in.readLine()) != null) {
                    buf.append(line);
                    buf.append("\n");
                }

                fip.close();

                String xmlData = buf.toString();

                // Get the file
                FileInputStream fip2 = new FileInputStream(formFile);
                ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();

                // The file is opened a second time and its raw bytes are copied in 8192-byte
                // chunks until read returns -1. A 20000-byte file, for example, takes reads of
                // 8192, 8192 and 3616 bytes, then -1.
                byte[] buff = new byte[8192];
                int len = 0;
                while ((len = fip2.read(buff)) != -1) {
                    byteBuff.write(buff, 0, len);
                }

                // Attach the file
                byte[] byteArray = byteBuff.toByteArray();
                ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
                // The copied bytes are wrapped in a stream and attached as the multipart part
                // named form, with file name form.xml and content type text/xml.
                requestParams.put("form", bais, "form.xml", "text/xml");

                fip2.close();

            } catch (Exception e) {
                // If the file cannot be opened or read, the error is only logged and set_form is
                // still posted, without the form part.
                Log.e(TAG, e.getMessage(), e);
            }

            // A refusal or a failed upload is told to the user; an accepted form shows nothing.
            AsyncJsonResponseHandler responseHandler = new AsyncJsonResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A JSON object reply counts as a refusal only when it has an error key. Any
                    // other object, whatever its content, is accepted without a message.
                    if (response.has("error")) {
                        ToastHelper.showToast(AdverseEffectsActivity.this, R.string.error_occurred, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                    }
                }

                // Array and plain-text success replies are accepted silently, like an object
                // without an error key.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // A JSON error body, array or object, always shows the toast, regardless of
                    // status code.
                    ToastHelper.showToast(AdverseEffectsActivity.this, R.string.error_occurred, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    ToastHelper.showToast(AdverseEffectsActivity.this, R.string.error_occurred, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A 2xx reply that is not JSON still means the form was received.
                    if (statusCode / 100 != 2) {
                        // For example, 200 or 204 gives 2 and stays silent, while 404 gives 4, 500
                        // gives 5 and a status of 0 gives 0, all showing the toast.
                        ToastHelper.showToast(AdverseEffectsActivity.this, R.string.error_occurred, getLayoutInflater(), false, Toast.LENGTH_SHORT);
                    }
                }
            };

            try {
                // The upload uses the same SSL factory built from the user's keys as get_form. A
                // failure there is logged and told to the user.
                apiClient.postWithFactory("mpm/v3/set_form",
                        requestParams, responseHandler,
                        AppUtils.createSslSocketFactory(user.publicKey, user.privateKey));
            } catch (Exception e) {
                // A failure building the SSL factory or starting the post is both logged and shown
                // to the user, unlike the get_form call, which only logs.
                Log.e(TAG, e.getMessage(), e);
                ToastHelper.showToast(AdverseEffectsActivity.this, R.string.error_occurred, getLayoutInflater(), false, Toast.LENGTH_SHORT);
            }
        }
    });
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The layout must be set before bindViews looks up views. loadInvoice
        // and the apiClient assignment must come before bindViews because it immediately posts
        // using user, factureId and apiClient.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adverse_effects);
        setTitle(R.string.report_effects_title);

        loadInvoice();

        // Shows the up arrow, which reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        apiClient = ObnorioApplication.getInstance().getApiClient();

        bindViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and any other item goes to the superclass. Closing
        // discards the ticked boxes and typed text, which only leave the screen through the send
        // button.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
