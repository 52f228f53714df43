<p>za_add_password_static</p>
