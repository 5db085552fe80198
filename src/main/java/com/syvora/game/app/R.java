package com.syvora.game.app;

public final class R {
	private R() {}

	public static final class style {
		private style() {}

		public static int GodotAppMainTheme = 0x7f0c0007;
		public static int GodotAppSplashTheme = 0x7f0c0008;
	}

	public static final class xml {
		private xml() {}

		public static int armor_startup_shortcuts = 0x7f0e0000;
		public static int vehicle_share_paths = 0x7f0e0002;
	}

	public static final class string {
		private string() {}

		public static int armor_startup_recovery = 0x7f0b0001;
		public static int godot_project_name_string = 0x7f0b000f;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int icon = 0x7f0a0000;
		public static int icon_foreground = 0x7f0a0002;
	}

	public static final class drawable {
		private drawable() {}

		public static int splash_icon = 0x7f060028;
	}
}
