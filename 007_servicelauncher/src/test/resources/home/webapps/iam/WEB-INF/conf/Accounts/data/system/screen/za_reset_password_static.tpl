<p>za_reset_password_static</p>
