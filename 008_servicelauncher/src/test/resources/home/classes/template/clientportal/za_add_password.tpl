<p>za_add_password</p>
