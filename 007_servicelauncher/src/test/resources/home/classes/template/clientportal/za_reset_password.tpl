<p>za_reset_password</p>
