bat
