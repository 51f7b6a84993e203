package jp.TorroNor.official

import io.flutter.embedding.android.FlutterActivity

// The Flutter app's activity; it reads flutter.RequestValue that a widget cell tap stores.
class MainActivity : FlutterActivity()
