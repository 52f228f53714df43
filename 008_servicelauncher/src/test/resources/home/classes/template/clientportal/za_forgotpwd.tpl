<p>za_forgotpwd</p>
