/*
 * Confirmation dialog shown before an export email goes out. It lists each attachment the config
 * enables with a description and size, lets the user open any one of them in another app, and on
 * the positive button hands all of them to an email chooser. The config travels as a query string
 * in the fragment arguments and is parsed again in onCreate. Attachment paths come from the cache
 * directory plus the config's file name prefix, the same layout EmailExportTask writes into, so
 * the files are expected to exist before this dialog is attached.
 */
package app.email.export;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.lordevex.blood.pressure.R;

import app.dialogs.BaseAlertDialog;
import app.dialogs.TextMsgDialog;
import app.forms.ActionRow;
import app.forms.DividerElement;
import app.forms.ListLayout;
import app.forms.ThemedForm;
import app.fragments.DialogStyle;
import app.fragments.FragmentHost;
import util.Logger;
import app.metrics.ThemeMetrics;
import app.profile.Profile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmailConfirmationFragment extends BaseAlertDialog implements ActionRow.ActionListener {

    private EmailConfig config;

    /**
     * Serializes the config into the arguments bundle rather than keeping the object, so the
     * config is rebuilt from the string whenever the fragment is recreated.
     */
    public static void attach(FragmentHost fragment, EmailConfig config) {
        builder(fragment, new EmailConfirmationFragment())
                .putString("EmailConfirmationFragment.emailConfig", config.toQueryString())
                .setStyle(DialogStyle.STANDARD)
                .withContinue()
                .build();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the same key that attach writes, and the string round-trips through EmailConfig's
        // constructor.
        this.config = new EmailConfig(requireArguments().getString("EmailConfirmationFragment.emailConfig"));
    }

    /**
     * Tiles follow the order pdf, rtf, bck, xls, csv, xml, which matches the attachment order in
     * handleButton. Each tile gets a callback id from 101 to 106 that onAction maps back to its
     * extension and MIME types, so the ids here and the cases in that switch must stay paired.
     */
    @Override
    protected View createInternalView(LayoutInflater layoutInflater, Bundle savedInstanceState) {
        final String attachmentPath = getAttachmentBasePath(layoutInflater.getContext());

        final Context context = layoutInflater.getContext();
        final ThemeMetrics metrics = ThemeMetrics.create(layoutInflater.getContext());

        final ThemedForm form = new ThemedForm(context, metrics, ListLayout.Orientation.Vertical, false, DividerElement.DividerStyle.SmallGray);

        if (config.includePdf) {
            addFileTile(layoutInflater, 101, form,
                    getString(R.string.file_format_description__printable_pdf_report), new File(attachmentPath + ".pdf"));
        }
        if (config.includeRtf) {
            addFileTile(layoutInflater, 102, form,
                    getString(R.string.file_format_description__rich_text_format_rtf_file), new File(attachmentPath + ".rtf"));
        }
        if (config.includeBackup) {
            addFileTile(layoutInflater, 103, form,
                    getString(R.string.file_format_description__data_backup_and_synchronisation_file), new File(attachmentPath + ".bck"));
        }
        if (config.includeXls) {
            addFileTile(layoutInflater, 104, form,
                    getString(R.string.file_format_description__xls_preadsheet_for_ms_excel), new File(attachmentPath + ".xls"));
        }
        if (config.includeCsv) {
            addFileTile(layoutInflater, 105, form,
                    getString(R.string.file_format_description__comma_separated_values_file), new File(attachmentPath + ".csv"));
        }
        if (config.includeXml) {
            addFileTile(layoutInflater, 106, form,
                    "XML", new File(attachmentPath + ".xml"));
        }

        form.addSeparator(DividerElement.DividerStyle.SmallGray);

        // The layout is inflated with a null parent. The form's view goes inside the ScrollView
        // placeholder, so a long list of tiles can scroll.
        final View view = layoutInflater.inflate(R.layout.email_confirmation, null);
        ((ScrollView) view.findViewById(R.id.emailConfirmationFragment_FormPlaceholder)).addView(form.getView());

        return view;
    }

    private void addFileTile(LayoutInflater inflater, int callbackId, ThemedForm form, String fileDesc, File file) {
        // Sizes always round up by a whole kilobyte. For example, 0 bytes shows 1kb, which is also
        // what File.length gives for a missing file. 1023 bytes shows 1kb, and 2048 bytes shows
        // 3kb.
        final long fileSizeKb = (file.length() / 1024) + 1;
        final View view = inflater.inflate(R.layout.email_confirmation_file_details_tile, null);
        final TextView tvFileName = view.findViewById(R.id.file_name);
        final TextView tvFileSize = view.findViewById(R.id.file_size);
        final View buttonNav = view.findViewById(R.id.file_preview_button);
        tvFileName.setText(fileDesc);
        tvFileSize.setText(fileSizeKb + "kb");
        // Only the preview button, not the whole tile, forwards the tile's id to onAction.
        buttonNav.setOnClickListener(v -> onFileTileClicked(callbackId, v));
        form.addView(view);
    }

    private void onFileTileClicked(int callbackId, View view) {
        onAction(callbackId);
    }

    /**
     * Builds an ACTION_SEND_MULTIPLE intent with the subject, the HTML message converted to styled
     * text, and one URI per path, then shows a chooser. From API 24 (N), paths become FileProvider
     * content URIs under the authority made of the package name plus ".provider". Earlier versions
     * use plain file URIs. If no app can take the intent, the ActivityNotFoundException from
     * startActivity reaches handleButton.
     */
    private void sendEmail(Context context, String subject, String message, List<String> attachedFiles) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        ArrayList<Uri> uris = new ArrayList<>(attachedFiles.size());
        for (String path : attachedFiles) {
            final File newFile = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", newFile));
            } else {
                uris.add(Uri.fromFile(newFile));
            }
        }
        // Adds the read grant on every version, after the N-only add above. Adding the same flag
        // twice has no extra effect.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(shareIntent, "Send email..."));
    }

    /**
     * Must build the same path as EmailExportTask: the cache directory, then the subdirectory
     * "email", then the prefix. Callers append the extension.
     */
    private String getAttachmentBasePath(Context context) {
        File rootDir = new File(context.getCacheDir().getAbsoluteFile(), "email");
        return new File(rootDir, config.fileNamePrefix).getAbsolutePath();
    }

    @Override
    protected boolean handleButton(View view, DialogButton button) {
        // Only the positive button sends. Any other button returns false and is left to the base
        // dialog.
        if (button == DialogButton.POSITIVE) {
            // Uses the same order and flags as the tiles in createInternalView, so the email
            // carries exactly the files listed to the user.
            final List<String> attachedFiles = new ArrayList<>();
            final String filePrefixPath = getAttachmentBasePath(requireContext());
            if (config.includePdf) {
                attachedFiles.add(filePrefixPath + ".pdf");
            }
            if (config.includeRtf) {
                attachedFiles.add(filePrefixPath + ".rtf");
            }
            if (config.includeBackup) {
                attachedFiles.add(filePrefixPath + ".bck");
            }
            if (config.includeXls) {
                attachedFiles.add(filePrefixPath + ".xls");
            }
            if (config.includeCsv) {
                attachedFiles.add(filePrefixPath + ".csv");
            }
            if (config.includeXml) {
                attachedFiles.add(filePrefixPath + ".xml");
            }

            // When no app can take the send intent, an alert is shown instead of letting the
            // exception escape. The method still returns true in that case.
            try {
                sendEmail(
                        getActivity(),
                        "Blood Pressure - " + Profile.getCurrent().getName(),
                        getString(R.string.frag_email__default_email_content),
                        attachedFiles);
            } catch (ActivityNotFoundException ex) {
                TextMsgDialog.newBuilder(this)
                        .setTextResource(R.string.frag_email_confirmation__failed_to_find_compatible_app_alert)
                        .withOk().build();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a single attachment through FileShareIntents, which tries the given MIME types in
     * order.
     */
    private void shareFile(String extension, String... mimeTypes) {
        final String filePrefixPath = getAttachmentBasePath(requireContext());
        final File file = new File(filePrefixPath + "." + extension);
        FileShareIntents.openWith(getActivity(), file, mimeTypes);
    }

    @Override
    public void onAction(int callbackId) {
        switch (callbackId) {
            case 101:
                shareFile("pdf", "application/pdf");
                break;
            case 102:
                shareFile("rtf", "application/rtf");
                break;
            case 103:
                shareFile("bck", "application/octet-stream");
                break;
            case 104:
                shareFile("xls", "application/vnd.ms-excel");
                break;
            case 105:
                shareFile("csv", "text/csv", "text/*");
                break;
            case 106:
                shareFile("xml", "text/xml", "text/*");
                break;
            default:
                Logger.warn("Unsupported callbackId [" + callbackId + "]");
        }
    }
}
