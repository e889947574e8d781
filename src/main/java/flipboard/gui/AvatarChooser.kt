/*
 * Lets the user pick a new avatar for an ImageView. Tapping the view opens a dialog of options:
 * take a photo, choose an existing image, reuse another connected account's icon, or remove the
 * current avatar. Camera and gallery images are loaded as a 256x256 bitmap, rotated by EXIF
 * orientation when a file path is known, JPEG-compressed and uploaded, and the returned URL
 * becomes avatarUrl. The avatarUrl setter keeps imageView in step with the value. Completed
 * choices and dismissing the dialog end in dismissAndNotify, which invokes onChooseComplete.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v4.app.DialogFragment
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import rx.Observable
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.model.ConfigService
import flipboard.model.FlapObjectResult
import flipboard.service.Account
import flipboard.service.ConfigServiceRegistry
import flipboard.service.FlipboardManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeComputation
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.util.ImageLoader
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream
import java.util.ArrayList

/**
 * onChooseComplete runs after a choice is applied and also when the source dialog is dismissed
 * without one, so callers may see it more than once per tap.
 */
class AvatarChooser(private val flipboardActivity: FlipboardActivity2, private val imageView: ImageView, private val onChooseComplete: () -> Unit) {
    /**
     * Receives the decoded bitmap from uploadImage; imagePath is non-null only for camera
     * captures, the one case where a local file exists for reading EXIF data.
     */
    private class AvatarUploader(private val chooser: AvatarChooser, private val imagePath: String?) : BaseSubscriber<Bitmap>() {

        /**
         * Runs on the computation scheduler, so the progress dialog has to be shown by posting to
         * the UI thread.
         */
        override fun onNext(bitmap: Bitmap) {
            FlipboardManager.instance.runOnUiThread {
                chooser.flipboardActivity.newProgressBuilder().show()
            }

            // Any other orientation value, including normal and the mirrored ones, leaves the
            // bitmap unchanged.
            var image = bitmap
            if (imagePath != null) {
                val exif = ExifInterface(imagePath)
                // EXIF orientation: 6 = rotated 90, 3 = rotated 180, 8 = rotated 270
                when (exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)) {
                    6 -> image = rotateBitmap(image, 90f)
                    3 -> image = rotateBitmap(image, 180f)
                    8 -> image = rotateBitmap(image, 270f)
                }
            }

            val out = ByteArrayOutputStream()
            // Quality 85 trades file size against detail; the whole JPEG is held in memory as the
            // request body.
            image.compress(Bitmap.CompressFormat.JPEG, 85, out)

            val bytes = out.toByteArray()
            val body = RequestBody.create(MediaType.parse("image/jpeg"), bytes)

            // The request runs on the IO scheduler and its result is delivered on the main thread,
            // so UploadObserver can touch views and dialogs directly.
            val observable = FlipboardManager.instance.flapClient2.client.uploadAvatarImage(body)
                    .subscribeIo()
                    .observeMainThread()

            observable.subscribe(UploadObserver())
        }

        /**
         * Covers failures while loading or decoding the image; the progress dialog is closed and a
         * message shown on the UI thread.
         */
        override fun onError(e: Throwable) {
            FlipboardManager.instance.runOnUiThread {
                chooser.flipboardActivity.dismissProgressDialog()
                chooser.flipboardActivity.messageBar.show(chooser.flipboardActivity.getString(R.string.upload_bad_image))
            }
        }

        private inner class UploadObserver : BaseSubscriber<FlapObjectResult<*>>() {
            override fun onNext(result: FlapObjectResult<*>) {
                // The server result is cast to a String URL; assigning it through the setter also
                // loads it into imageView.
                chooser.avatarUrl = result.result as String
                chooser.flipboardActivity.dismissProgressDialog()
                dismissAndNotify(chooser, true)
            }

            /**
             * On upload failure only the progress dialog closes; onChooseComplete is not invoked
             * and avatarUrl keeps its old value.
             */
            override fun onError(e: Throwable) {
                chooser.flipboardActivity.dismissProgressDialog()
            }
        }

    }

    /**
     * Row view for one dialog option; the click handler runs whatever option was last bound to
     * this holder.
     */
    private inner class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.avatar_chooser_option_row, parent, false)) {

        val icon: ImageView
        val label: TextView
        var option: OptionItem? = null

        init {
            icon = itemView.findViewById<View>(R.id.avatar_chooser_option_row_icon) as ImageView
            label = itemView.findViewById<View>(R.id.avatar_chooser_option_row_text) as TextView
            // option stays null until onBindViewHolder sets it, so a click before binding does
            // nothing.
            itemView.setOnClickListener { option?.optionAction?.invoke() }
        }
    }

    /**
     * Setting null shows the add-photo drawable; a URL is loaded with that drawable as
     * placeholder.
     */
    var avatarUrl: String? = null
        set(url) {
            field = url
            if (url == null) {
                imageView.setImageResource(R.drawable.ic_add_a_photo_circle)
            } else {
                ImageLoader.newRequest(flipboardActivity).requestBuilder()
                        .placeholder(R.drawable.ic_add_a_photo_circle)
                        .load(field)
                        .into(imageView)
            }
        }

    init {
        // Starts from the flipboard account's icon; assigning through the setter makes imageView
        // show it at once.
        this.avatarUrl = FlipboardManager.instance.user.getAccountForService("flipboard")?.icon
        // The option list is rebuilt on every tap, so linked accounts and the remove option
        // reflect the current state.
        this.imageView.setOnClickListener {
            val dialogBuilder = AlertDialogBuilder()

            val list = ArrayList<OptionItem>()
            list.add(OptionItem.ResourceOption(R.string.take_photo, R.drawable.camera) {
                // A timestamped name keeps each capture in its own file; if no cache file can be
                // made the option does nothing.
                val imageFile = DisplayUtil.getOwnCacheFile(flipboardActivity, "avatar_images", System.currentTimeMillis().toString() + ".jpg")
                if (imageFile != null) {
                    val outputPath = FileProvider.getUriForFile(flipboardActivity, flipboardActivity.getString(R.string.share_file_provider_authorities), imageFile)

                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputPath)
                    // The FileProvider URI is not readable by other apps, so every activity that
                    // can handle the capture intent is granted read and write access to it.
                    val options = flipboardActivity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    val optionPackageNames = ArrayList<String>()
                    for (app_options in options) {
                        optionPackageNames.add(app_options.activityInfo.packageName)
                    }
                    for (option_package in optionPackageNames) {
                        flipboardActivity.grantUriPermission(option_package, outputPath, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // Permissions are revoked whatever the result; the capture is uploaded only on
                    // RESULT_OK.
                    flipboardActivity.startActivityForResultWithCallback(intent, 123) { resultCode, _ ->
                        flipboardActivity.revokeUriPermission(outputPath, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (resultCode == Activity.RESULT_OK) {
                            // The absolute path lets AvatarUploader read the photo's EXIF
                            // orientation.
                            uploadImage(outputPath, imageFile.absolutePath)
                        }
                    }
                }
            })

            list.add(OptionItem.ResourceOption(R.string.choose_existing_photo, R.drawable.photos) {
                val intent = Intent()
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                intent.type = "image/*"
                intent.action = Intent.ACTION_GET_CONTENT
                // Gallery picks pass no file path, so no EXIF rotation is applied to them.
                flipboardActivity.startActivityForResultWithCallback(intent, 124) { resultCode, data ->
                    if (resultCode == Activity.RESULT_OK) {
                        uploadImage(data?.data, null)
                    }
                }
            })

            // Get the list of account in other services that we can use for the avatar
            val services = ArrayList<ConfigService>()
            // Skips the flipboard service by name; the remaining services are then looked up by id
            // for a logged-in account.
            for (service in ConfigServiceRegistry.servicesById2.values) {
                if (service.name != "flipboard") {
                    services.add(service)
                }
            }
            val accounts = ArrayList<Account>()
            for (service in services) {
                FlipboardManager.instance.user.getAccountForService(service.id)?.let { accounts.add(it) }
            }

            for (loggedInAccount in accounts) {
                // Accounts without an icon offer nothing to use and are left out of the list.
                val imageUrl = loggedInAccount.icon ?: continue
                // Reusing another account's icon sets avatarUrl directly with no upload.
                list.add(OptionItem.AccountOption(loggedInAccount.name, imageUrl) {
                    ImageLoader.newRequest(flipboardActivity)
                            .requestBuilder()
                            .load(imageUrl)
                            .into(imageView)
                    this.avatarUrl = imageUrl
                    dismissAndNotify(this, true)
                })
            }

            // Remove is offered only when an avatar is currently set.
            if (this.avatarUrl != null) {
                list.add(OptionItem.ResourceOption(R.string.remove_photo, R.drawable.icon_remove) {
                    this.avatarUrl = null
                    dismissAndNotify(this, true)
                })
            }

            dialogBuilder.setTitle(R.string.compose_screen_pick_source)
            // Account rows load the remote avatar into the icon and show the account name;
            // resource rows use fixed drawable and string ids.
            dialogBuilder.setAdapter(object : RecyclerView.Adapter<OptionViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
                    return this@AvatarChooser.OptionViewHolder(parent)
                }

                override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
                    val option = list[position]
                    holder.option = option
                    if (option is OptionItem.AccountOption) {
                        ImageLoader.newRequest(flipboardActivity)
                                .requestBuilder()
                                .load(option.accountAvatarUrl)
                                .into(holder.icon)
                        holder.label.text = option.optionName
                    } else if (option is OptionItem.ResourceOption) {
                        holder.icon.setImageResource(option.iconRes)
                        holder.label.setText(option.titleRes)
                    }
                }

                override fun getItemCount(): Int {
                    return list.size
                }
            })
            // Dismissing the dialog passes notify=false, so no tag lookup happens, but
            // onChooseComplete still runs.
            dialogBuilder.setListener(object : ConfirmDialogListener() {
                override fun onDismiss(dialog: DialogFragment) {
                    dismissAndNotify(this@AvatarChooser, false)
                }
            })
            // This tag equals AVATAR_SOURCE_DIALOG, which is how dismissAndNotify finds the dialog
            // later.
            dialogBuilder.show(flipboardActivity.supportFragmentManager, "dialog_avatar_chooser_source")
        }
    }

    private fun uploadImage(uri: Uri?, imagePath: String?) {
        // A gallery result with no data gives a null uri, and nothing is uploaded.
        if (uri == null) {
            return
        }

        // Decodes the image to a 256x256 bitmap and delivers it on the computation scheduler to
        // AvatarUploader.
        val observable = ImageLoader.newRequest(flipboardActivity)
                .load(uri.toString())
                .getBitmap(256, 256)
                .observeComputation()
        observable.subscribe(AvatarUploader(this, imagePath))
    }

    companion object {
        private const val AVATAR_SOURCE_DIALOG = "dialog_avatar_chooser_source"

        /**
         * Rotates about the origin and lets createBitmap size the result to the rotated bounds, so
         * a 640x480 bitmap rotated 90 degrees comes back as 480x640; filtering smooths the
         * resampling.
         */
        fun rotateBitmap(bitmap: Bitmap, angle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        /**
         * With notify=true the source dialog is found by tag and dismissed if it is an
         * AlertDialogBuilder; onChooseComplete is invoked in both cases.
         */
        private fun dismissAndNotify(chooser: AvatarChooser, notify: Boolean) {
            if (notify) {
                val fragment = chooser.flipboardActivity.supportFragmentManager.findFragmentByTag(AVATAR_SOURCE_DIALOG)
                (fragment as? AlertDialogBuilder)?.dismiss()
            }
            chooser.onChooseComplete()
        }
    }
}
