<p>za_forgotpwd_static</p>
