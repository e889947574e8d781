/*
 * Scrolling form for filing an issue report. Spinners pick an issue type, area, reproducibility
 * and locale; text fields hold a summary and description; a reporter field checks the typed e-mail
 * address against the tracker's user search. onFinishInflate wires every control, and each spinner
 * listener copies its choice into a public field (issueType, area, reproducibility,
 * selectedLocale) that callers read. The nested enums supply display text through toString, and
 * type and reproducibility also carry string values with lookups from a value back to its
 * constant.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.JiraClient;
import flipboard.toolbox.events.BaseSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public final class ReportIssueView extends ScrollView {
    public MaterialAutoCompleteTextView reporterField;
    public Spinner typeSpinner;
    public Spinner areaSpinner;
    public FLEditText summaryField;
    public FLEditText descriptionField;
    public Spinner reproSpinner;
    public Spinner localeSpinner;

    /**
     * These defaults set each spinner's initial position in onFinishInflate; afterwards the
     * listeners overwrite them on every selection.
     */
    public IssueType issueType = IssueType.Bug;
    public Area area = Area.NOTHING;
    public Reproducibility reproducibility = Reproducibility.DidNotTry;
    public LocaleOption selectedLocale;
    public ImageView attachmentView;

    /**
     * One option per locale the runtime reports as available, built in onFinishInflate in that
     * order.
     */
    public ArrayList<LocaleOption> locales;
    ImageView statusIcon;
    FLBusyView loadingIndicator;
    public View areaLabel;

    public ReportIssueView(Context context) {
        super(context);
    }

    public ReportIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReportIssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReportIssueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        loadingIndicator = (FLBusyView) findViewById(R.id.debug_username_loading);
        statusIcon = (ImageView) findViewById(R.id.debug_username_status);
        reporterField = (MaterialAutoCompleteTextView) findViewById(R.id.debug_reporter);
        typeSpinner = (Spinner) findViewById(R.id.debug_type);
        areaLabel = findViewById(R.id.debug_area_label);
        areaSpinner = (Spinner) findViewById(R.id.debug_area);
        reproSpinner = (Spinner) findViewById(R.id.debug_repro);
        localeSpinner = (Spinner) findViewById(R.id.debug_locale);
        summaryField = (FLEditText) findViewById(R.id.debug_summary);
        descriptionField = (FLEditText) findViewById(R.id.debug_description);
        attachmentView = (ImageView) findViewById(R.id.debug_attachment);

        final EnumSpinnerAdapter<IssueType> issueAdapter = new 
                EnumSpinnerAdapter<>(getContext(), IssueType.class);
        typeSpinner.setAdapter(issueAdapter);
        // The spinner starts at the default's ordinal position, and the listener keeps the field
        // equal to the adapter's item at whatever position is chosen.
        typeSpinner.setSelection(issueType.ordinal());
        typeSpinner.setOnItemSelectedListener(new ItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                issueType = issueAdapter.getItemAt(i);
            }
        });

        final EnumSpinnerAdapter<Area> areaAdapter = new 
                EnumSpinnerAdapter<>(getContext(), Area.class);
        areaSpinner.setAdapter(areaAdapter);
        areaSpinner.setSelection(area.ordinal());
        areaSpinner.setOnItemSelectedListener(new ItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                area = areaAdapter.getItemAt(i);
            }
        });

        final EnumSpinnerAdapter<Reproducibility> reproAdapter = new 
                EnumSpinnerAdapter<>(getContext(), Reproducibility.class);
        reproSpinner.setAdapter(reproAdapter);
        reproSpinner.setSelection(reproducibility.ordinal());
        reproSpinner.setOnItemSelectedListener(new ItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                reproducibility = reproAdapter.getItemAt(i);
            }
        });

        // locale spinner
        {
            // The preselected index is the last available locale whose display name matches the
            // current configuration locale's, or 0 when none matches.
            int selectedLocaleIndex = 0;
            Locale currentLocal = getResources().getConfiguration().locale;
            locales = new ArrayList<>();
            Locale[] availableLocales = Locale.getAvailableLocales();
            for (Locale l : availableLocales) {
                locales.add(new LocaleOption(l.getDisplayName(), l.toString()));
                if (currentLocal.getDisplayName().equals(l.getDisplayName())) {
                    selectedLocaleIndex = locales.size() - 1;
                }
            }

            final ArrayAdapter<LocaleOption> localeAdapter = 
                    new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, locales);
            localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Assigned here as well as in the listener, so the field already holds the preselected
            // locale before any selection callback.
            selectedLocale = localeAdapter.getItem(selectedLocaleIndex);
            localeSpinner.setAdapter(localeAdapter);
            localeSpinner.setSelection(selectedLocaleIndex);
            localeSpinner.setOnItemSelectedListener(new ItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    selectedLocale = localeAdapter.getItem(i);
                }
            });
        }

        // The user's own addresses are preferred; without them the addresses stored in preferences
        // are copied into a list. The first entry, if any, prefills the reporter field.
        List<String> possibleEmailAddresses = FlipboardManager.getInstance().getUser().getEmailAddresses();
        if (possibleEmailAddresses == null) {
            possibleEmailAddresses = new ArrayList<>(FlipboardManager.getInstance().getPreferences().getStringSet("report_issue_previously_used_email_addresses", new TreeSet<String>()));
        }
        if (!possibleEmailAddresses.isEmpty()) {
            reporterField.setText(possibleEmailAddresses.get(0));
        }
        possibleEmailAddresses.removeAll(Collections.singleton(null));
        // Each keystroke first shows the loading indicator, hides the status icon and resets the
        // text colour, before the search result arrives.
        RxTextView.textChanges(reporterField).doOnNext(new Action1() {
            @Override
            public final void call(Object o) {
                loadingIndicator.setVisibility(VISIBLE);
                statusIcon.setVisibility(GONE);
                reporterField.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            }
        }).debounce(500L, TimeUnit.MILLISECONDS).switchMap(new Func1() {
            @Override
            public final Object call(Object o) {
                CharSequence directions = (CharSequence) o;
                // A failed search yields an empty list, which the next step shows as an unknown
                // reporter rather than ending the stream.
                return JiraClient.getJiraService().findUser(directions.toString()).onErrorReturn(new Func1() {
                    @Override
                    public final Object call(Object o) {
                        System.out.println("Got error searching Jira");
                        return Collections.emptyList();
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1() {
            @Override
            public final void call(Object result) {
                List<JiraClient.User> users = (List<JiraClient.User>) result;
                // No match: a thumbs-down icon, red text and cleared suggestions mark the address
                // as unknown.
                if (users.isEmpty()) {
                    statusIcon.setImageResource(R.drawable.actionsheet_votedown);
                    statusIcon.setVisibility(VISIBLE);
                    loadingIndicator.setVisibility(GONE);
                    reporterField.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) reporterField.getAdapter();
                    if (adapter != null) {
                        adapter.clear();
                    }
                    reporterField.dismissDropDown();
                } else {
                    // Exactly one match whose address equals the typed text confirms the reporter,
                    // so the account icon is shown and suggestions close.
                    if (users.size() == 1 && reporterField.getText().toString().equals(users.get(0).emailAddress)) {
                        statusIcon.setImageResource(R.drawable.vip_account);
                        statusIcon.setVisibility(VISIBLE);
                        loadingIndicator.setVisibility(GONE);
                        reporterField.dismissDropDown();
                    } else {
                        // Several matches, or one that differs from the text, become a fresh
                        // suggestion list shown beneath the field.
                        reporterField.dismissDropDown();
                        List<String> emailAddresses = new ArrayList<>(users.size());
                        for (JiraClient.User userx : users) {
                            emailAddresses.add(userx.emailAddress);
                        }
                        final ArrayAdapter<String> emailAdapter = 
                            new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(emailAddresses));
                        emailAdapter.notifyDataSetChanged();
                        reporterField.setAdapter(emailAdapter);
                        reporterField.showDropDown();
                    }
                }
            }
        }).subscribe(new BaseSubscriber());
    }

    /**
     * Spinner entry pairing a locale's display name, which toString returns for ArrayAdapter rows,
     * with its Locale.toString() code.
     */
    public static final class LocaleOption {
        String displayName;
        public String localeCode;

        public LocaleOption(String displayName, String localeCode) {
            this.displayName = displayName;
            this.localeCode = localeCode;
        }

        @Override
        public final String toString() {
            return displayName;
        }
    }

    /**
     * Each constant pairs a display label with a string value; of() maps a value back to its
     * constant.
     */
    public enum Reproducibility {
        DidNotTry("I didn't try", "10920"),
        Always("Always", "10921"),
        Sometimes("Sometimes", "10922"),
        Rarely("Rarely", "10923");

        String label;
        public String value;

        Reproducibility(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public final String toString() {
            return label;
        }

        /**
         * Exact match on value; an unknown value or null finds no constant and throws
         * IllegalArgumentException.
         */
        public static Reproducibility of(String value) {
            for (Reproducibility r : Reproducibility.values()) {
                if (r.value.equals(value)) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Invalid value");
        }
    }

    /**
     * Only a display label returned by toString; unlike the other enums there is no value or
     * reverse lookup.
     */
    public enum Area {
        NOTHING(""),
        AND("Android (AND)"),
        LOC("UI String localisation (LOC)"),
        TOP("Wrong topic data (TOP)"),
        AML("Wrong article extraction (AML)"),
        PLAT("General Platform (PLAT)");

        String label;

        Area(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return label;
        }
    }

    /**
     * toString is not overridden here, so it yields the constant's name; value is the string form
     * used by of().
     */
    public enum IssueType {
        Bug("1"),
        Improvement("4");

        public String value;

        IssueType(String value) {
            this.value = value;
        }

        /**
         * Same lookup rule as Reproducibility.of: an unmatched or null value throws
         * IllegalArgumentException.
         */
        public static IssueType of(String value) {
            for (IssueType type : IssueType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid value");
        }
    }
}
