/*
 * Subclasses the barcode library's CaptureActivity without adding or overriding anything.
 */
package com.valridex.share.ui

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
