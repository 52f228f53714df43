<p>reset_password_mail</p>
