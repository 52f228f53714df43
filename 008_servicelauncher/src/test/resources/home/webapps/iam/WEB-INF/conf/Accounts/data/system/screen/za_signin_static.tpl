<p>za_signin_static</p>
