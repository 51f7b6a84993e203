// Stand-in for the Flutter engine's FlutterActivity, which can't be had here: a plain Activity
// that lets MainActivity build and start. It runs no Dart code.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
